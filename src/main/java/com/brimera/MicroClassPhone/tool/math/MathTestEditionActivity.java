/*
 * Screen that lists practice books for the selected textbook edition and lets the user switch
 * edition. On start it reads the saved edition id, which defaults to 1. Online, it downloads the
 * book list, stores it in BookDatabase and reads it back; offline, it reads BookDatabase directly;
 * both paths rebuild the grid adapter from the loaded list. The edition button downloads and
 * parses an XML edition list on a background thread, then posts to a handler that shows a choice
 * dialog on the main thread; picking an edition reloads the books the same way. The handler holds
 * the activity weakly, and its queued messages are dropped on pause and on destroy.
 */
package com.brimera.MicroClassPhone.tool.math;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brimera.MicroClassPhone.R;
import com.brimera.MicroClassPhone.main.ApiPaths;
import com.brimera.MicroClassPhone.main.MyApplication;
import com.brimera.MicroClassPhone.data.store.Book;
import com.brimera.MicroClassPhone.data.store.BookDatabase;
import com.brimera.MicroClassPhone.data.store.Edition;
import com.brimera.MicroClassPhone.test.ui.TestChapterActivity;
import com.base.BaseActivity;
import com.base.PreferenceHelper;
import com.net.http.HttpClient;
import com.net.http.RequestConfig;
import com.net.http.HttpCallback;
import com.util.NetworkUtils;
import com.util.StringUtils;
import com.util.log.Logger;
import com.view.ToastUtil;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import okhttp3.Call;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class MathTestEditionActivity extends BaseActivity {


private ListView bookListView;
	
	private ImageView headRightView;
	
	private ImageView backButton;
	
	private static final int MSG_NOT_AVAILABLE 	= 101;
	
	public static final int MSG_SHOW_BOOKS 			= 400;


	private String editionId;
	
	private List<Book> books;
	
	private static final int MSG_SHOW_EDITIONS = 104;
	
	
	private Button editionButton;
	
	private List<Edition> editions;
	
	/**
	 * Set before the fetch thread starts and cleared in that thread's finally; volatile so the
	 * click check on the UI thread sees the worker's write.
	 */
	private volatile boolean fetchingEditions;
	
	
	private final Handler handler = new EditionHandler(this);

	/**
	 * Holds the activity through a WeakReference so queued messages do not keep a finished
	 * activity alive; a message is ignored once the reference has been cleared.
	 */
	private static class EditionHandler extends Handler {
		
		private final WeakReference<MathTestEditionActivity> activityRef;
		
		public EditionHandler(MathTestEditionActivity activity) {
			activityRef = new WeakReference<MathTestEditionActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			System.out.println(msg);
			if(activityRef.get() == null) {
				return;
			}
			
			switch(msg.what) {
			case MSG_NOT_AVAILABLE:
				activityRef.get().showNotOpenTip();
				break;
			case MSG_SHOW_BOOKS:
				activityRef.get().showBookList();
				break;
			case MSG_SHOW_EDITIONS:
				activityRef.get().showEditionDialog();
				break;
			}
		}
	}
	
	@Override
	protected void initArgs(Bundle intent) {
		
	}

	@Override
	protected void initWindow() {
		this.setContentView(R.layout.tool_test_activity);
	}

	@Override
	protected void initView() {
		// Falls back to edition 1 when no edition id has been saved.
		editionId = PreferenceHelper.getInstance().getString("userEditionID");
		if(StringUtils.isEmpty(editionId)) {
			editionId = String.valueOf(1);
		}
		books = new ArrayList<Book>();
	}

	@Override
	protected void initPresenter() {
		// Both branches end in loadBooksFromLocal, because the server path writes to the database
		// and then reads it back.
		if(!NetworkUtils.isNetworkAvailable(this.activity)) {
			loadBooksFromLocal();
		} else loadBooksFromServer();
	}

	@Override
	protected void initListener() {
		bookListView = (ListView)findViewById(R.id.listView);
		backButton = (ImageView)findViewById(R.id.head_left);
		headRightView = (ImageView)findViewById(R.id.head_right);
		headRightView.setVisibility(View.GONE);
		((TextView)findViewById(R.id.head_title)).setText("同步练习");
		editionButton = (Button)findViewById(R.id.editionButton);
		

	}

	@Override
	protected void initData() {
		editionButton.setOnClickListener(this.editionClickListener);
		backButton.setOnClickListener(this.activity);
		headRightView.setOnClickListener(this.activity);
	}
	
	/**
	 * Runs on the main thread, from MSG_SHOW_EDITIONS or a button click, and does nothing while
	 * the edition list is null or empty.
	 */
	private void showEditionDialog() {
		if(editions == null) {
			return;
		}
		
		final int length = editions.size();
		if(length < 1) {
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("请选择版本");
		
		List<String> items = new ArrayList<String>();
		for(int i = 0; i < length; i ++) {
			Edition e = editions.get(i);
			// Null editions get no dialog entry.
			if(e != null) {
				items.add(e.getName());
			}
		}
		
		builder.setSingleChoiceItems(items.toArray(new String[items.size()]), -1, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if(which < editions.size()) {
					Edition e = editions.get(which);
					if(e != null) {
						// The chosen id lives only in this field for later loads; nothing here
						// writes it back to preferences.
						editionId = "" + e.getId();
						if(NetworkUtils.isNetworkAvailable(MathTestEditionActivity.this.activity)) {
							loadBooksFromServer();
						} else loadBooksFromLocal();
					}
				}
			}
		});
		
	    builder.setNegativeButton("取消", null);
	    AlertDialog alert = builder.create();
	    alert.setCancelable(true);
	    alert.show();
	}
	
	private View.OnClickListener editionClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			// Clicks are ignored while a fetch runs. A cached non-empty list is shown again
			// without refetching, and an empty one triggers a new download.
			if(fetchingEditions) {
				return;
			}
			if(editions == null) {
				editions = new ArrayList<Edition>();
			}
			if(editions.size() > 0) {
				showEditionDialog();
			} else {
				fetchEditions();
			}
		}
	};
	
	/**
	 * Downloads the edition XML on a new thread. On HTTP 200 with at least one parsed item it
	 * posts MSG_SHOW_EDITIONS; any other status, an exception or an empty result posts
	 * MSG_NOT_AVAILABLE.
	 */
	private void fetchEditions() {
		fetchingEditions = true;
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					URL getUrl = new URL(ApiPaths.getHost("wap_learning_url") + "/tingxie/edition.xml");
					HttpURLConnection conn = (HttpURLConnection)getUrl.openConnection();
					conn.setConnectTimeout(5000);
					conn.setRequestMethod("GET");
					if(conn.getResponseCode() == 200) {
						InputStream inputStream = conn.getInputStream();
						parseEditions(inputStream);
						inputStream.close();
						if(editions.size() > 0) {
							postMessage(MSG_SHOW_EDITIONS);
							return;
						}
					}
				} catch(Exception e) {
					e.printStackTrace();
				} finally {
					// Cleared in finally so a failed fetch does not leave the button blocked; this
					// runs before either message is posted.
					fetchingEditions = false;
				}
				postMessage(MSG_NOT_AVAILABLE);
			}
		}).start();
	}
	
	/**
	 * Pull-parses straight into the editions field. START_DOCUMENT empties the list, then each
	 * item element, matched in any case, adds one Edition filled from its eid (parsed as int),
	 * ename and open attributes; other elements and attributes are ignored. A parse error ends the
	 * loop but keeps the editions added before it, including a partly filled one.
	 */
	private void parseEditions(InputStream in){
		if(in == null) {
			return;
		}
		
		try {
			XmlPullParserFactory pullFactory = XmlPullParserFactory.newInstance();
			pullFactory.setNamespaceAware(true);
			XmlPullParser xmlPullParser = pullFactory.newPullParser();
			xmlPullParser.setInput(in, "UTF-8");			
			int eventType = xmlPullParser.getEventType();
			
			Edition edition = null;
				
			while(eventType != XmlPullParser.END_DOCUMENT) {
			   switch (eventType) {
			   case XmlPullParser.START_DOCUMENT:
				   if(this.editions != null) {
					   editions.clear();
				   }
				   break;
			   case XmlPullParser.START_TAG:
				    if (xmlPullParser.getName().equalsIgnoreCase("item")) {
				    	edition = new Edition();
				    	editions.add(edition);
				    	int attrCount = xmlPullParser.getAttributeCount();
				    	for(int i = 0; i < attrCount; i ++) {
				    		String attrName = xmlPullParser.getAttributeName(i);
				    		if(attrName.equalsIgnoreCase("eid")) {
				    			edition.setId(Integer.parseInt(xmlPullParser.getAttributeValue(i)));
				    		} else if(attrName.equalsIgnoreCase("ename")) {
				    			edition.setName(xmlPullParser.getAttributeValue(i));
				    		} else if(attrName.equalsIgnoreCase("open")) {
				    			edition.setOpen(xmlPullParser.getAttributeValue(i));
				    		}
				    	}
				    }
				    
				    break;
			   default:
				    break;
			   }
			   eventType = xmlPullParser.next();
			}	
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	
		
	}
	
	/**
	 * Clears the old list and detaches the adapter, which shares that list, then replaces it with
	 * the database's books for editionId. The grid is rebuilt only for a non-empty result, so an
	 * edition with no books leaves the list view blank.
	 */
	private void loadBooksFromLocal() {
		Logger.debug(this.tag, "从本地读取数据");
		if(this.books != null) {
			this.books.clear();
			if(bookListView != null) {
				bookListView.setAdapter(null);
			}
		}
		this.books = BookDatabase.loadBooks(editionId);
		if(this.books != null && this.books.size() > 0) {
			showBookList();
		}
	}
	
	private void loadBooksFromServer() {
		if(!NetworkUtils.isNetworkAvailable(activity)) {
			return;
		}
		// A fresh random long is passed to getAppInfo for each request.
		RequestConfig params = MyApplication.getAppInfo(String.valueOf(new Random().nextLong()));
		final PracticeBookRequest request = new PracticeBookRequest(params, editionId);
		HttpClient.execute(request.fetchPracticeList(), this.tag, new HttpCallback() {
			
			@Override
			public void onSuccess(String responseContent) {
				// A non-null parsed list causes clearBooks() and then an insert for each book. A
				// null result, from a non-200 code, an empty bookList or unparseable JSON, leaves
				// the database unchanged. Both cases then show what the database holds for
				// editionId.
				List<Book> books = request.parseBooks(responseContent);
				if(books != null) {
					BookDatabase.clearBooks();
					for(Book book : books) {
						BookDatabase.insertBook(book);
					}
				}
				loadBooksFromLocal();
			}
			
			@Override
			public void onFailure(Call response, Exception e) {
				// Cancelled calls are ignored; other failures fall back to the database copy.
				if(!response.isCanceled()) {
					Logger.error(tag, "获取数据失败");
					loadBooksFromLocal();
				}
			}
		});
	}
	
	private void showBookList() {
		if(this.books == null) {
			return;
		}

		BookGridAdapter adapter = new BookGridAdapter(this, this.books);
		bookListView.setAdapter(adapter);
	}
	
	/**
	 * Called by BookGridAdapter when a cover is tapped; starts the chapter screen with the book as
	 * a Serializable extra under the key "book".
	 */
	public void openBook(Book book) {
		if(book == null) {
			return;
		}
		Intent intent = new Intent(activity, TestChapterActivity.class); 
		Bundle bundle = new Bundle(); 
		bundle.putSerializable("book", book); 
		intent.putExtras(bundle); 
		this.startActivity(intent);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(this.books != null) {
			this.books.clear();
		}
		this.books = null;
		if(this.editions != null) {
			this.editions.clear();
		}
		this.editions = null;
		this.editionId = null;
		// Drops pending messages so no dialog or toast appears for a destroyed activity.
		handler.removeCallbacksAndMessages(null);
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		// Messages already queued at pause are discarded. Fetched editions stay cached, so the
		// next button click shows the dialog without downloading again.
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onClick(View v) {
		// The header's back arrow goes back, and the base class then handles the same click.
		int id = v.getId();
		if(id == R.id.head_left) {
			this.onBackPressed();
		} 
		super.onClick(v);
	};
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key calls onBackPressed, and the method returns false for every key.
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
			this.onBackPressed();
        }
        return false;
    }
	
	private void postMessage(int msgId) {
		// Sends nothing once the activity is finishing; otherwise delivers msgId to EditionHandler
		// on the main thread.
		if(this.isFinishing()) {
			return;
		}
		Message msg = new Message();
		msg.what = msgId;
		handler.sendMessage(msg);
	}

	/**
	 * Toast
	 */
	private void showNotOpenTip() {
		ToastUtil.show(this.activity, R.drawable.tips_warning, "暂未开通");
	}

}
