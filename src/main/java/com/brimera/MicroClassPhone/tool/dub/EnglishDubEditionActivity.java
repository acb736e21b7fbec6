/*
 * Screen that lets the user pick a textbook edition and lists that edition's books for dubbing. At
 * start it fetches the books from the server when the network is up, and otherwise reads them from
 * the local BookDatabase. A successful fetch replaces every stored book and then reloads from the
 * database, and a failed fetch falls back to what is stored. The edition button downloads an
 * edition XML on a worker thread, which posts a message to the handler to show a single-choice
 * dialog or a "暂未开通" toast. Picking an edition updates editionId and reloads the books.
 */
package com.brimera.MicroClassPhone.tool.dub;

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
import com.brimera.MicroClassPhone.data.store.BookDatabase;
import com.brimera.MicroClassPhone.data.store.Edition;
import com.brimera.MicroClassPhone.dub.DubChapterActivity;
import com.brimera.MicroClassPhone.main.ApiPaths;
import com.brimera.MicroClassPhone.main.MyApplication;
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

public class EnglishDubEditionActivity extends BaseActivity {

    /**
     * Message codes that postMessage sends from worker threads and ActivityHandler dispatches on
     * the main thread.
     */
    private static final int MSG_NETWORK_ERROR = 101;
    private static final int MSG_SHOW_EDITIONS = 104;
    private static final int MSG_SHOW_BOOKS = 400;

    /**
     * Holds the activity only weakly, so queued messages do not keep a destroyed activity alive.
     */
    private final Handler handler = new ActivityHandler(this);

    private ListView listView;
    private Button editionButton;
    private ImageView headLeftImage;
    private ImageView headRightImage;

    private List<Book> books;
    /**
     * 版本列表
     */
    private volatile List<Edition> editions;
    /**
     * Sent as the request's edition id and used as the local database key; defaults to "1" when no
     * edition is stored.
     */
    private String editionId;

    @Override
    protected void initWindow() {
        setContentView(R.layout.tool_dub_activity);
    }

    @Override
    protected void initArgs(Bundle bundle) {
    }

    @Override
    protected void initView() {
        // Uses the stored edition when there is one; an empty or missing preference falls back to
        // edition "1".
        editionId = PreferenceHelper.getInstance().getString("userEditionID");
        if (StringUtils.isEmpty(editionId)) {
            editionId = String.valueOf(1);
        }

        books = new ArrayList<>();
    }

    @Override
    protected void initPresenter() {
        // Offline, the screen shows the cached books at once; otherwise loadBooksFromServer shows
        // them after the request completes.
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            loadBooksFromLocal();
        } else {
            loadBooksFromServer();
        }
    }

    @Override
    protected void initListener() {
        listView = (ListView) findViewById(R.id.listView);
        headLeftImage = (ImageView) findViewById(R.id.head_left);
        headRightImage = (ImageView) findViewById(R.id.head_right);

        headRightImage.setVisibility(View.GONE);
        TextView textTitle = (TextView) findViewById(R.id.head_title);
        textTitle.setText("课本配音");

        editionButton = (Button) findViewById(R.id.editionButton);
    }

    @Override
    protected void initData() {
        // 选择版本
        editionButton.setOnClickListener(editionClickListener);

        // The activity's onClick handles the back arrow; the right header image is GONE, so its
        // listener never fires.
        headLeftImage.setOnClickListener(activity);
        headRightImage.setOnClickListener(activity);
    }

    private View.OnClickListener editionClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // A non-empty list from an earlier fetch is reused for the dialog, so the XML is
            // downloaded only until one fetch yields editions.
            if (editions == null) {
                editions = new ArrayList<>();
            }
            if (editions.size() > 0) {
                showEditionDialog();
            } else {
                fetchEditionsFromServer();
            }
        }

    };

    private void showEditionDialog() {
        // Also reached from a queued MSG_SHOW_EDITIONS, so it rechecks the list, which onDestroy
        // may have set to null.
        if (editions == null) {
            return;
        }

        int size = editions.size();
        if (size < 1) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("请选择版本");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            Edition ed = editions.get(i);
            if (ed != null) {
                names.add(ed.getName());
            }
        }
        // The initial selection of -1 leaves no item checked, and tapping an item both picks it
        // and closes the dialog.
        builder.setSingleChoiceItems(names.toArray(new String[names.size()]), -1, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (which < editions.size()) {
                    Edition ed = editions.get(which);
                    if (ed != null) {
                        // The new edition lasts only for this screen; it is not written back to
                        // the "userEditionID" preference here.
                        editionId = "" + ed.getId();
                        // 切换版本后，更新课本列表
                        if (NetworkUtils.isNetworkAvailable(activity)) {
                            loadBooksFromServer();
                        } else {
                            loadBooksFromLocal();
                        }
                    }
                }
            }
        });
        builder.setNegativeButton("取消", null);
        AlertDialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * 从服务器获取全部版本信息
     */
    private void fetchEditionsFromServer() {
        // Runs on a plain thread because a network call may not block the main thread, and the
        // result returns through postMessage.
        new Thread(new Runnable() {

            @Override
            public void run() {
                HttpURLConnection conn = null;
                InputStream is = null;
                try {
                    URL url = new URL(ApiPaths.getHost("dub_edition_url") + "/tingxie/edition.xml");
                    conn = (HttpURLConnection) url.openConnection();
                    // Only the connect timeout is set, at five seconds, so a stalled read is not
                    // bounded here.
                    conn.setConnectTimeout(5 * 1000);
                    conn.setRequestMethod("GET");
                    int code = conn.getResponseCode();
                    if (code == HttpURLConnection.HTTP_OK) {
                        is = conn.getInputStream();
                        // Replaces the editions field with the parsed list.
                        parseEditionXml(is);

                        // Success only when at least one edition was parsed; in that case the
                        // early return skips the error message below.
                        if (editions.size() > 0) {
                            postMessage(MSG_SHOW_EDITIONS);
                            return;
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (Exception ignored) {
                        }
                    }
                    if (conn != null) {
                        conn.disconnect();
                    }
                }

                // Reached on a non-200 status, any exception or an empty edition list, and each of
                // these shows the "暂未开通" tip.
                postMessage(MSG_NETWORK_ERROR);
            }
        }).start();
    }

    /**
     * 解析版本XML，必须在子线程中运行
     */
    private void parseEditionXml(InputStream is) {
        if (is == null) {
            return;
        }
        // Parsing into a local list and assigning it at the end means the main thread never sees a
        // half-built shared list being edited.
        List<Edition> parsed = new ArrayList<>();
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(is, "UTF-8");

            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        parsed.clear();
                        break;
                    case XmlPullParser.START_TAG:
                        // Every <item> start tag, matched case-insensitively, becomes one Edition,
                        // filled from its eid, ename and open attributes; other attributes are
                        // ignored.
                        if (parser.getName().equalsIgnoreCase("item")) {
                            Edition e = new Edition();
                            parsed.add(e);

                            int size = parser.getAttributeCount();
                            for (int i = 0; i < size; i++) {
                                String attributeName = parser.getAttributeName(i);
                                if (attributeName.equalsIgnoreCase("eid")) {
                                    // A non-numeric eid throws, the catch below ends the parse,
                                    // and the list keeps the edition already added for this item.
                                    e.setId(Integer.parseInt(parser.getAttributeValue(i)));
                                } else if (attributeName.equalsIgnoreCase("ename")) {
                                    e.setName(parser.getAttributeValue(i));
                                } else if (attributeName.equalsIgnoreCase("open")) {
                                    e.setOpen(parser.getAttributeValue(i));
                                }
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                    default:

                }
                eventType = parser.next();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Assigned even after an exception, so editions holds whatever was parsed up to that
        // point.
        editions = parsed;
    }

    private void loadBooksFromLocal() {
        Logger.info(tag, "从本地读取数据");
        if (books != null) {
            // Empties the old list in place before the reference is replaced; that list is the one
            // the current adapter still holds.
            books.clear();
        }
        books = BookDatabase.loadBooks(editionId);
        showBookList();
    }

    /**
     * 获取课本列表
     */
    private void loadBooksFromServer() {
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            return;
        }

        long rand = new Random().nextLong();
        RequestConfig config = MyApplication.getAppInfo(String.valueOf(rand));
        final DubListRequest request = new DubListRequest(config, editionId);
        HttpCallback callback = new HttpCallback() {

            @Override
            public void onSuccess(String resultText) {
                List<Book> bookList = request.parseBookList(resultText);
                if (bookList != null) {
                    // Only a parsed, non-null list replaces what is stored, so a bad reply leaves
                    // both the database and the screen as they were.
                    BookDatabase.clearBooks();
                    for (Book book : bookList) {
                        BookDatabase.insertBook(book);
                    }

                    // Shows the new books by reading them back from the database, not from
                    // bookList directly.
                    loadBooksFromLocal();
                }
            }

            @Override
            public void onFailure(Call call, Exception ex) {
                // The cached list is shown on failure unless call.isCanceled() is true.
                if (!call.isCanceled()) {
                    Logger.error(tag, "获取数据失败");
                    loadBooksFromLocal();
                }
            }
        };
        // The activity's tag goes along with the request.
        HttpClient.execute(request.getDubListUrl(), tag, callback);
    }


    private void showBookList() {
        if (books == null) {
            return;
        }
        // A fresh adapter is built on every load, so the list view always binds to the current
        // books reference.
        BookShelfAdapter adapter = new BookShelfAdapter(this, books);
        listView.setAdapter(adapter);
    }

    /**
     * 打开课本章节列表来配音
     */
    public void openBookChapters(Book book) {
        if (book != null) {
            // The Book goes to DubChapterActivity as a Serializable extra under the key "book".
            Intent intent = new Intent(activity, DubChapterActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("book", book);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (books != null) {
            books.clear();
        }
        books = null;
        if (editions != null) {
            editions.clear();
        }
        editions = null;
        editionId = null;

        // Drops queued messages so that no dialog or toast is handled after teardown.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pending edition and error messages are discarded while paused, so a fetch that finishes
        // after the screen loses focus shows nothing.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        // The header's back arrow behaves like the back key, and the base class still sees the
        // click afterward.
        if (v.getId() == R.id.head_left) {
            onBackPressed();
        }
        super.onClick(v);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
        }

        // Returns false for every key, after back has already been handled by onBackPressed.
        return false;
    }

    /**
     * 由子线程发送消息
     */
    private void postMessage(int messageId) {
        // Called from worker threads; a finishing activity gets no further messages.
        if (isFinishing()) {
            return;
        }

        Message message = new Message();
        message.what = messageId;
        handler.sendMessage(message);
    }

    private static class ActivityHandler extends Handler {
        private final WeakReference<EnglishDubEditionActivity> activityRef;

        public ActivityHandler(EnglishDubEditionActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            System.out.println(message);

            // The activity may already have been collected, and in that case the message is
            // dropped.
            if (activityRef.get() == null) {
                return;
            }
            switch (message.what) {
                case MSG_NETWORK_ERROR:
                    activityRef.get().showNotOpenTip();
                    break;
                case MSG_SHOW_EDITIONS:
                    activityRef.get().showEditionDialog();
                    break;
                case MSG_SHOW_BOOKS:
                    activityRef.get().showBookList();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Shown when the edition fetch fails or returns no editions.
     */
    private void showNotOpenTip() {
        ToastUtil.show(activity, R.drawable.tips_warning, "暂未开通");
    }
}
