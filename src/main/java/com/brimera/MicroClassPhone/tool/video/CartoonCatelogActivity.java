/*
 * Shows the cartoon video catalog in one of two languages and opens the chosen book's video list.
 * Each language is a CDN folder held in baseUrl: "/cartoon_c/" for Chinese and "/cartoon/" for
 * English. The Chinese folder loads first, and the two header buttons switch between them.
 * loadCatalog fetches "catelog.xml" from the current folder on a worker thread and stores the
 * parsed books in catalogItems. It then posts a message to CartoonCatalogHandler, which builds the
 * adapter on the main thread, or goes back when the load failed or the list came out empty.
 */
package com.brimera.MicroClassPhone.tool.video;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brimera.MicroClassPhone.R;
import com.brimera.MicroClassPhone.main.ApiPaths;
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
 * 动画片_视频目录
 * 
 *
 */
public class CartoonCatelogActivity extends BaseActivity {

	/**
	 * The handler treats this the same as MSG_LOAD_OK and shows whatever catalogItems holds.
	 */
	private static final int MSG_REFRESH = 500;

	private static final int MSG_LOAD_FAILED = 101;
	private static final int MSG_LOAD_OK = 109;
	private ImageView headLeft;
	private ImageView headRight;
	private ListView catalogList;
	private List<Book> catalogItems;
	/**
	 * Folder URL ending in "/". It is read by the loader, the adapter and openBook, so they all
	 * point into the same language.
	 */
	private String baseUrl;
	private String title;
	/**
	 * The handler is created with the activity, so it is bound to the main thread that builds the
	 * activity. That is where showCatalog and onBackPressed then run.
	 */
	private final Handler handler = new CartoonCatalogHandler(this);
	private Button englishButton;
	private Button chineseButton;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the title survives recreation. initPresenter always resets baseUrl to the Chinese
		// folder, so a recreated screen shows Chinese again.
		outState.putString("title", title);
	}

	@Override
	protected void initArgs(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			title = savedInstanceState.getString("title");
		} else {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				title = extras.getString("title");
			}
		}
	}

	@Override
	protected void initView() {

	}

	@Override
	protected void initPresenter() {
		// headRight is assigned in initListener, so this method depends on initListener having
		// already run.
		headRight.setVisibility(View.GONE);
		headRight.setImageResource(R.drawable.title_btn_promotion);
		baseUrl = ApiPaths.getHost("cdn_url") + "/cartoon_c/";
		loadCatalog();
	}

	@Override
	protected void initWindow() {
		setContentView(R.layout.cartoon_video_activity);
	}

	@Override
	protected void initListener() {
		headLeft = (ImageView) findViewById(R.id.head_left);
		headRight = (ImageView) findViewById(R.id.head_right);
		TextView headViewTitle = (TextView) findViewById(R.id.head_title);
		catalogList = (ListView) findViewById(R.id.listView);
		// title comes from initArgs, so initArgs has to run before this.
		headViewTitle.setText(title);
		englishButton = (Button) findViewById(R.id.englishButton);
		chineseButton = (Button) findViewById(R.id.chineseButton);
	}

	@Override
	protected void initData() {
		headLeft.setOnClickListener(this);
		headRight.setOnClickListener(this);
		chineseButton.setOnClickListener(this);
		englishButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.head_left:
			onBackPressed();
			break;
		case R.id.chineseButton:
			// The two arrow drawables mark the active language. The selected button gets
			// titlebar_btn_arrow and the other gets the _trans variant. The same swap is mirrored
			// in the English case below.
			Drawable drawable6 = getResources().getDrawable(R.drawable.titlebar_btn_arrow_trans);
			// setCompoundDrawables draws nothing unless bounds are set, so each drawable is given
			// its own minimum size first.
			drawable6.setBounds(0, 0, drawable6.getMinimumWidth(), drawable6.getMinimumHeight());
			englishButton.setCompoundDrawables(drawable6, null, null, null);
			Drawable drawable5 = getResources().getDrawable(R.drawable.titlebar_btn_arrow);
			drawable5.setBounds(0, 0, drawable5.getMinimumWidth(), drawable5.getMinimumHeight());
			chineseButton.setCompoundDrawables(drawable5, null, null, null);
			baseUrl = ApiPaths.getHost("cdn_url") + "/cartoon_c/";
			loadCatalog();
			break;
		case R.id.englishButton:
			Drawable drawable = getResources().getDrawable(R.drawable.titlebar_btn_arrow);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			englishButton.setCompoundDrawables(drawable, null, null, null);
			Drawable drawable3 = getResources().getDrawable(R.drawable.titlebar_btn_arrow_trans);
			drawable3.setBounds(0, 0, drawable3.getMinimumWidth(), drawable3.getMinimumHeight());
			chineseButton.setCompoundDrawables(drawable3, null, null, null);
			baseUrl = ApiPaths.getHost("cdn_url") + "/cartoon/";
			loadCatalog();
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
		// Each call starts a new thread. Quick taps can leave several loads running at once, and
		// the baseUrl check below keeps only the newest one.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// For example, "<cdn_url>/cartoon/" becomes "<cdn_url>/cartoon/catelog.xml".
					String path = baseUrl + "catelog.xml";
					URL url = new URL(path);
					HttpURLConnection connection = (HttpURLConnection) url.openConnection();
					connection.setConnectTimeout(5 * 1000);
					connection.setRequestMethod("GET");
					int code = connection.getResponseCode();
					if (code == 200) {
						InputStream inStream = connection.getInputStream();
						List<Book> items = BookParser.parseBooks(inStream);
						inStream.close();
						// A later tap on the other language has changed baseUrl: that tap's own
						// load shows its list, so this one is dropped.
						if (!path.equals(baseUrl + "catelog.xml")) {
							return;
						}
						// This is written on the worker thread and read by showCatalog on the main
						// thread once the message arrives.
						catalogItems = items;
						// An empty catalog counts as a failure, so the screen closes instead of
						// showing an empty list.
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
		// Once the activity is finishing, results are dropped so the handler never acts on a
		// closing screen.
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
		// The adapter gets the current baseUrl so that item URLs resolve inside the language that
		// was loaded.
		CartoonCatalogAdapter adapter = new CartoonCatalogAdapter(baseUrl, catalogItems, CartoonCatelogActivity.this);
		catalogList.setAdapter(adapter);
	}

	public void openBook(Book book) {
		if (book == null)
			return;
		// A book whose open flag is "0" only shows a notice.
		if (book.getOpen().equals("0")) {
			ToastUtil.show(activity, R.drawable.tips_warning, "暂未开通，再等等吧！");
			return;
		}
		Intent intent = new Intent(activity, VideoListActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("bookid", book.getBookId());
		bundle.putString("bookName", book.getBookName());
		// VideoListActivity fetches baseUrl + bookId + "/books.xml". For bookId "12" under
		// "/cartoon_c/", that is "<cdn_url>/cartoon_c/12/books.xml".
		bundle.putString("videoURL", baseUrl);
		bundle.putString("xmlName", "books");
		intent.putExtras(bundle);
		startActivity(intent);
	}

	private static class CartoonCatalogHandler extends Handler {

		/**
		 * The weak reference lets a destroyed activity be collected even while messages are still
		 * queued for it. When it is gone, the message is ignored.
		 */
		private final WeakReference<CartoonCatelogActivity> activityRef;

		public CartoonCatalogHandler(CartoonCatelogActivity mCartoonCatelogActivity) {
			activityRef = new WeakReference<CartoonCatelogActivity>(mCartoonCatelogActivity);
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
