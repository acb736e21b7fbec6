/*
 * Lets the user pick a textbook edition and browse its books as a two-column cover grid. Book and
 * edition catalogues are fetched as XML on plain worker threads with HttpURLConnection and parsed
 * with XmlPullParser into fields shared with the main thread. Each worker then posts a message
 * code to a Handler, which runs showBooks, showEditionDialog or a tip on the main thread. The
 * edition id comes from preferences at start and changes when the user picks an edition in the
 * dialog, which triggers a new book fetch. Tapping a cover calls openBook, which starts
 * TingxieContentsActivity with the edition id and book if that book is open.
 */
package com.brimera.MicroClassPhone.tool.tingxie;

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
import com.brimera.MicroClassPhone.data.store.Book;
import com.brimera.MicroClassPhone.data.store.Edition;
import com.brimera.MicroClassPhone.main.ApiPaths;
import com.base.BaseActivity;
import com.base.PreferenceHelper;
import com.util.StringUtils;
import com.view.ToastUtil;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class TingxieEditionActivity extends BaseActivity {

    /**
     * Message codes posted by the worker threads and dispatched by EditionHandler; showBooks sends
     * MSG_REFRESH_GRID, delayed, after it first creates the grid.
     */
    private static final int MSG_NETWORK_ERROR = 101;
    private static final int MSG_EDITIONS_READY = 104;
    private static final int MSG_BOOKS_READY = 109;
    public static final int MSG_REFRESH_GRID = 400;

    private ImageView backButton;
    private ImageView headRightButton;
    private Button editionButton;
    private ListView bookList;

    private String editionId;
    /**
     * The list object given to gridAdapter; showBooks refills it in place on the main thread so
     * the adapter keeps reading the same list.
     */
    private List<Book> books;
    /**
     * Built by parseBooks on a worker thread and read by showBooks on the main thread, hence
     * volatile.
     */
    private volatile List<Book> loadedBooks;
    /**
     * Filled in place by parseEditions on a worker thread and read by the dialog on the main
     * thread; the first button tap creates it before any fetch starts.
     */
    private List<Edition> editions;
    /**
     * Set before an edition fetch starts and cleared before its result is posted, so taps during
     * loading start no second request.
     */
    private volatile boolean loadingEditions;

    private BookGridAdapter gridAdapter;

    /**
     * Created during field initialisation on the thread that builds the activity, so messages
     * posted from worker threads are handled on that thread.
     */
    private final Handler handler = new EditionHandler(this);

	@Override
	protected void initWindow() {
		setContentView(R.layout.tingxie_activity_list);
	}

	@Override
	protected void initView() {
		// An empty saved edition id, or 3 or 4, falls back to 1 before the first book fetch.
		editionId = PreferenceHelper.getInstance().getString("userEditionID");
        if (StringUtils.isEmpty(editionId) || editionId.equals("3") || editionId.equals("4")) {
            editionId = "1";
        }
	}

    @Override
    protected void initPresenter() {
        fetchBooks();
    }

	@Override
	protected void initListener() {
        bookList = (ListView) findViewById(R.id.listView);

        backButton = (ImageView) findViewById(R.id.head_left);
        headRightButton = (ImageView) findViewById(R.id.head_right);
        headRightButton.setVisibility(View.GONE);

        TextView headTitle = (TextView) findViewById(R.id.head_title);
        headTitle.setText("听写助手");

        editionButton = (Button) findViewById(R.id.editionButton);
	}

	@Override
	protected void initData() {
        editionButton.setOnClickListener(editionClickListener);
		backButton.setOnClickListener(activity);
		headRightButton.setOnClickListener(activity);
	}

	@Override
	protected void initArgs(Bundle savedInstanceState) {
	}

    private View.OnClickListener editionClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The first tap with no editions starts a fetch, and the dialog opens when
            // MSG_EDITIONS_READY arrives rather than on that tap. Later taps open the dialog
            // straight from the cached list.
            if (editions == null)
                editions = new ArrayList<Edition>();
            if (editions.size() > 0) {
                showEditionDialog();
            } else if (!loadingEditions) {
                loadingEditions = true;
                fetchEditions();
            }
        }
    };

    private void showEditionDialog() {
        if (editions == null)
            return;
        int len = editions.size();
        if (len < 1)
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("请选择版本");

        List<String> items = new ArrayList<String>();
        for (int i = 0; i < len; i++) {
            Edition edition = editions.get(i);
            if (edition != null) {
                items.add(edition.getName());
            }
        }
        String[] values = items.toArray(new String[items.size()]);

        // No item is preselected (-1). Choosing one closes the dialog, sets editionId from that
        // edition's id and fetches the books for it again.
        builder.setSingleChoiceItems(values, -1, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (which < editions.size()) {
                    Edition edition = editions.get(which);
                    if (edition != null) {
                        editionId = edition.getId() + "";
                        fetchBooks();
                    }
                }
            }
        });

        builder.setNegativeButton("取消", null);
        AlertDialog alert = builder.create();
        alert.setCancelable(true);
        alert.show();
    }

    private void fetchEditions() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // The connect timeout is 5 s. A non-200 reply, an empty parse or any exception
                    // falls through to MSG_NETWORK_ERROR.
                    String url = ApiPaths.getHost("wap_service_url") + "/tingxie/edition.xml";
                    URL uri = new URL(url);
                    HttpURLConnection conn = (HttpURLConnection) uri.openConnection();
                    conn.setConnectTimeout(5000);
                    conn.setRequestMethod("GET");
                    if (conn.getResponseCode() == 200) {
                        InputStream inputStream = conn.getInputStream();
                        parseEditions(inputStream);
                        inputStream.close();
                        if (editions.size() > 0) {
                            // loadingEditions is cleared before posting on both paths, so a later
                            // tap can retry.
                            loadingEditions = false;
                            postMessage(MSG_EDITIONS_READY);
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                loadingEditions = false;
                postMessage(MSG_NETWORK_ERROR);
            }
        }).start();
    }

    private void parseEditions(InputStream inputStream) {
        if (inputStream == null) {
            return;
        }

        int event;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(inputStream, "UTF-8");
            event = parser.getEventType();

            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                case XmlPullParser.START_DOCUMENT:
                    // Clearing at document start makes a repeated fetch replace the old editions
                    // instead of appending to them.
                    if (editions != null)
                        editions.clear();
                    break;
                case XmlPullParser.START_TAG:
                    String name = parser.getName();
                    if (!name.equalsIgnoreCase("item"))
                        break;
                    // The edition is added before its attributes are read. An item with a
                    // non-numeric eid therefore stays in the list with only the attributes read
                    // before it, and the NumberFormatException ends parsing through the catch
                    // below.
                    Edition edition = new Edition();
                    editions.add(edition);
                    int len = parser.getAttributeCount();
                    for (int i = 0; i < len; i++) {
                        String attrName = parser.getAttributeName(i);
                        // Attribute names match case-insensitively, and unknown attributes are
                        // ignored.
                        if (attrName.equalsIgnoreCase("eid")) {
                            edition.setId(Integer.parseInt(parser.getAttributeValue(i)));
                        } else if (attrName.equalsIgnoreCase("ename")) {
                            edition.setName(parser.getAttributeValue(i));
                        } else if (attrName.equalsIgnoreCase("open")) {
                            edition.setOpen(parser.getAttributeValue(i));
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    break;
                default:
                    break;
                }
                event = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void fetchBooks() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // editionId is read when the thread runs; for example, 1 gives the
                    // wap_service_url host followed by /tingxie/1/catelog.xml.
                    String url = ApiPaths.getHost("wap_service_url") + "/tingxie/" + editionId + "/catelog.xml";
                    URL uri = new URL(url);
                    HttpURLConnection conn = (HttpURLConnection) uri.openConnection();
                    conn.setConnectTimeout(5000);
                    conn.setRequestMethod("GET");
                    if (conn.getResponseCode() == 200) {
                        InputStream inputStream = conn.getInputStream();
                        parseBooks(inputStream);
                        inputStream.close();
                        // If parsing never reached the document start, loadedBooks is still null. The
                        // exception that follows is caught below, and MSG_NETWORK_ERROR is still
                        // posted.
                        if (loadedBooks.size() > 0) {
                            postMessage(MSG_BOOKS_READY);
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                postMessage(MSG_NETWORK_ERROR);
            }
        }).start();
    }

    private void parseBooks(InputStream inputStream) {
        if (inputStream == null) {
            return;
        }

        int event;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(inputStream, "UTF-8");
            event = parser.getEventType();

            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                case XmlPullParser.START_DOCUMENT:
                    // A fresh list is filled here and copied into books on the main thread, because
                    // gridAdapter holds that list object.
                    loadedBooks = new ArrayList<Book>();
                    break;
                case XmlPullParser.START_TAG:
                    String name = parser.getName();
                    if (!name.equalsIgnoreCase("book"))
                        break;
                    Book book = new Book();
                    // As with editions, the book is listed before its attributes are set, and a
                    // non-numeric gid stops parsing while keeping the books read so far.
                    loadedBooks.add(book);
                    int len = parser.getAttributeCount();
                    for (int i = 0; i < len; i++) {
                        String attrName = parser.getAttributeName(i);
                        if (attrName.equalsIgnoreCase("id")) {
                            book.setBookId(parser.getAttributeValue(i));
                        } else if (attrName.equalsIgnoreCase("gid")) {
                            book.setGradeId(Integer.parseInt(parser.getAttributeValue(i)));
                        } else if (attrName.equalsIgnoreCase("bookname")) {
                            book.setBookName(parser.getAttributeValue(i));
                        } else if (attrName.equalsIgnoreCase("open")) {
                            book.setOpen(parser.getAttributeValue(i));
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    break;
                default:
                    break;
                }
                event = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the main thread for MSG_BOOKS_READY. The first call creates the adapter over books,
     * and later calls refresh it after the copy.
     */
    private void showBooks() {
        if (loadedBooks == null)
            return;
        if (books == null)
            books = new ArrayList<Book>();
        books.clear();
        books.addAll(loadedBooks);
        if (gridAdapter == null) {
            // 创建新适配器
            gridAdapter = new BookGridAdapter(this, books);
            bookList.setAdapter(gridAdapter);
            handler.sendEmptyMessageDelayed(MSG_REFRESH_GRID, 500);
        } else {
            // 刷新数据
            gridAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Only books whose open flag equals 1 are opened; the bundle keys match the ones
     * TingxieContentsActivity.initArgs reads.
     */
    public void openBook(Book book) {
        if (book.getOpen().equals("1")) {
            Intent intent = new Intent(activity, TingxieContentsActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("editionId", editionId);
            bundle.putSerializable("book", book);		
            intent.putExtras(bundle);
            startActivity(intent);
        } else {
            showNotOpenTip();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (books != null)
            books.clear();
        books = null;
        if (editions != null)
            editions.clear();
        editions = null;
        editionId = null;
        activity = null;
        // Removes every pending message, so none is handled after destruction.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drops queued tips, the edition dialog and the grid refresh; a loaded book list is still
        // delivered.
        handler.removeMessages(MSG_REFRESH_GRID);
        handler.removeMessages(MSG_NETWORK_ERROR);
        handler.removeMessages(MSG_EDITIONS_READY);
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
        super.onClick(v);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through onBackPressed, and false is returned for every key, including back.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
        }
        return false;
    }

    /**
     * Results are dropped once the activity is finishing, so a late worker result does not reach
     * its UI.
     */
    private void postMessage(int what) {
        if (isFinishing()) {
            return;
        }
        Message msg = new Message();
        msg.what = what;
        handler.sendMessage(msg);
    }

    private void showNotOpenTip() {
        ToastUtil.show(activity, R.drawable.tips_warning, "暂未开通");
    }

    /**
     * Holds the activity weakly, so messages still queued do not keep a destroyed activity in
     * memory; once the reference is cleared, each message is dropped.
     */
    private static class EditionHandler extends Handler {

        private final WeakReference<TingxieEditionActivity> activityRef;

        public EditionHandler(TingxieEditionActivity activity) {
            activityRef = new WeakReference<TingxieEditionActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            System.out.println(msg);
            if (activityRef.get() == null)
                return;
            switch (msg.what) {
            // Network failures show the same 暂未开通 tip as books that are not open.
            case MSG_NETWORK_ERROR:
                activityRef.get().showNotOpenTip();
                break;
            case MSG_EDITIONS_READY:
                activityRef.get().showEditionDialog();
                break;
            case MSG_BOOKS_READY:
                activityRef.get().showBooks();
                break;
            default:
                break;
            }
        }
    }
}
