/*
 * Loads a catalog of picture books from the server and opens the chosen one. fetchBookList runs on
 * a background thread, requests the file named in the intent under the files host's /ebook/ path,
 * parses it with BookParser, and posts success or failure to CatalogHandler on the UI thread.
 * Success fills the list through CatalogAdapter, which receives this activity; failure closes the
 * screen. openBook starts HuibenActivity for an open book, or shows a warning toast when it is not
 * open yet.
 */
package com.brimera.MicroClassPhone.tool.huiben;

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
import com.brimera.MicroClassPhone.main.ApiPaths;
import com.base.BaseActivity;
import com.view.ToastUtil;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class HuibenCatelogActivity extends BaseActivity {
    /**
     * Result codes posted by the loader thread, plus a delayed refresh of the list.
     */
    private static final int MSG_LOAD_FAILED = 101;
    private static final int MSG_LOAD_SUCCESS = 0x6d;
    private static final int MSG_SHOW_LIST = 500;
    private CatalogAdapter adapter;
    private String bookFileName;
    private String bookTitle;
    private List<Book> books;
    private ImageView leftButton;
    private ImageView rightButton;
    private ListView listView;
    /**
     * Weak reference inside, so a late network result does not keep a closed activity alive.
     */
    private final Handler handler = new CatalogHandler(this);

    private static class CatalogHandler extends Handler {
        private final WeakReference<HuibenCatelogActivity> activityRef;

        public CatalogHandler(HuibenCatelogActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            System.out.println(msg);
            if (activityRef.get() == null)
                return;
            switch (msg.what) {
                case MSG_SHOW_LIST:
                    activityRef.get().showBookList();
                    break;
                case MSG_LOAD_FAILED:
                    // Any load failure leaves the screen.
                    activityRef.get().onBackPressed();
                    break;
                case MSG_LOAD_SUCCESS:
                    activityRef.get().showBookList();
                    break;
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the catalog file name and title across recreation so initArgs can reload them.
        outState.putString("fileName", bookFileName);
        outState.putString("title", bookTitle);
    }

    @Override
    protected void initArgs(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            bookFileName = savedInstanceState.getString("fileName");
            bookTitle = savedInstanceState.getString("title");
        } else {
            Bundle bundle = super.getIntent().getExtras();
            if (bundle != null) {
                bookFileName = bundle.getString("fileName");
                bookTitle = bundle.getString("title");
            }
        }
    }

    @Override
    protected void initPresenter() {
        // Only the left header button is used; onClick handles no other id.
        rightButton.setVisibility(View.GONE);
        rightButton.setImageResource(R.drawable.title_btn_promotion);
        fetchBookList();
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void initWindow() {
        setContentView(R.layout.huiben_activity);
    }

    @Override
    protected void initListener() {
        leftButton = (ImageView) super.findViewById(R.id.head_left);
        rightButton = (ImageView) super.findViewById(R.id.head_right);
        TextView titleTextView = (TextView) super.findViewById(R.id.head_title);
        listView = (ListView) super.findViewById(R.id.listView);
        titleTextView.setText(bookTitle);
    }

    @Override
    protected void initData() {
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.head_left:
                this.onBackPressed();
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void clearBooks() {
        this.books = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        clearBooks();
    }

    /**
     * The connect timeout is 5 s. Success needs HTTP 200 and at least one parsed book; every other
     * outcome, including an exception, falls through to MSG_LOAD_FAILED.
     */
    private void fetchBookList() {
        new Thread(new Runnable() {
            public void run() {
                HttpURLConnection urlConnection = null;
                try {
                    final String serverUrl = (ApiPaths.getHost("files_url") + "/ebook/" + bookFileName);
                    URL url = new URL(serverUrl);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setConnectTimeout(5 * 1000);
                    urlConnection.setRequestMethod("GET");
                    int status = urlConnection.getResponseCode();
                    if (status == HttpURLConnection.HTTP_OK) {
                        InputStream stream = urlConnection.getInputStream();
                        try {
                            // The stream is closed even when parsing throws.
                            books = BookParser.parseBooks(stream);
                        } finally {
                            stream.close();
                        }
                        if (books.size() > 0) {
                            postStatus(MSG_LOAD_SUCCESS);
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (urlConnection != null)
                        urlConnection.disconnect();
                }
                // Reached only when the success branch did not return.
                postStatus(MSG_LOAD_FAILED);
            }
        }).start();
    }

    private void postStatus(int status) {
        if (handler != null) {
            Message msg = new Message();
            msg.what = status;
            handler.sendMessage(msg);
        }
    }

    /**
     * First call creates the adapter and schedules MSG_SHOW_LIST 200 ms later, which calls back
     * here and takes the else branch to refresh the list once more; later calls only refresh.
     */
    private void showBookList() {
        if (books == null)
            return;
        if (adapter == null) {
            adapter = new CatalogAdapter(activity, books, this);
            listView.setAdapter(adapter);
            handler.sendEmptyMessageDelayed(MSG_SHOW_LIST, 200);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    public void openBook(Book book) {
        if (book == null)
            return;
        // An open value of "0" marks a book not yet available, so a warning toast is shown instead
        // of opening it.
        if (book.getOpen().equals("0")) {
            ToastUtil.show(activity, R.drawable.tips_warning, "暂未开通，再等等吧！");
            return;
        }

        Intent intent = new Intent(activity, HuibenActivity.class);
        Bundle bundle = new Bundle();
        // HuibenActivity receives the book id and name under the keys "bookid" and "huibenName".
        bundle.putString("bookid", book.getBookId());

        bundle.putString("huibenName", book.getBookName());
        intent.putExtras(bundle);
        startActivity(intent);
    }
}
