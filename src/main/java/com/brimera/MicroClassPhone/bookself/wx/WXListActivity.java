/*
 * Screen that loads a remote catalog and content lists from a base address passed under the "id"
 * extra, labels three category buttons, fills a list, and opens tapped entries in the H5 web
 * screen. Downloads run on plain background threads, which store parsed results in fields and post
 * a message code to a weak-referenced Handler. The Handler then calls back on the main thread to
 * update the buttons or show the list. Startup fetches the catalog, a usable catalog triggers list
 * "1", and each category button refetches the list for its number. A failed or empty download
 * posts ERROR_CODE, which triggers a back press.
 */
package com.brimera.MicroClassPhone.bookself.wx;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brimera.MicroClassPhone.R;
import com.brimera.MicroClassPhone.tool.html5.H5Activity;
import com.base.BaseActivity;
import com.base.PreferenceHelper;
import com.util.NetworkUtils;
import com.view.ToastUtil;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * 按分类加载并展示内容列表
 */
public class WXListActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private ImageView rightButton;
    private ImageView leftButton;
    private ListView listView;
    private String title;
    private Button firstCategoryButton;
    private Button secondCategoryButton;
    private Button thirdCategoryButton;

    private static final int LIST_REFRESH = 500;

    /**
     * The handler holds the activity only through a weak reference, so a queued message does not
     * keep a destroyed screen reachable.
     */
    private final Handler messageHandler = new UiHandler(this);

    private String listType;
    /**
     * Latest parsed list, written by a download thread. shownBooks keeps the list handed to the
     * current adapter, so taps index the rows on screen.
     */
    private List<CatalogItem> books;
    private List<CatalogItem> shownBooks;
    private String baseDir;
    /**
     * Parsed catalog; the first three titles label the category buttons.
     */
    private List<CatalogItem> catalogItems;
    /**
     * Message codes posted by the download threads; the handler maps each to a main-thread action.
     */
    private static final int ERROR_CODE = 101;
    private static final int BOOK_LIST_READY = 109;
    private static final int CATALOG_READY = 110;

    /**
     * Saves the base directory and title under the same keys initArgs reads, so a recreated screen
     * reloads from the same source.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("id", baseDir);
        outState.putString("title", title);
    }
    
    /**
     * Prefers saved state over the launching intent. With neither, baseDir and title stay null.
     */
    @Override
    protected void initArgs(Bundle savedInstanceState) {
        Bundle bundle;
        if (savedInstanceState != null) {
            bundle = savedInstanceState;
        }
        else {
            bundle = getIntent().getExtras();
        }

        if (bundle != null) {
            baseDir = bundle.getString("id");
            title = bundle.getString("title");
        }
    }

    @Override
    protected void initView() {
    }

    /**
     * Uses rightButton, so it depends on initListener having looked up the views first. It also
     * starts the catalog download.
     */
    @Override
    protected void initPresenter() {
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setImageResource(R.drawable.title_btn_promotion);
        loadCatalog();
    }

    @Override
    protected void initWindow() {
        setContentView(R.layout.wx_list_activity);
    }

    /**
     * Looks up the header, the list and the three category buttons, and sets the header title.
     * initData registers listeners on these views, so this must run before it.
     */
    @Override
    protected void initListener() {
        leftButton = (ImageView)findViewById(R.id.head_left);
        rightButton = (ImageView)findViewById(R.id.head_right);
        TextView titleText = (TextView)findViewById(R.id.head_title);
        listView = (ListView)findViewById(R.id.listView);
        titleText.setText(title);
        firstCategoryButton = (Button)findViewById(R.id.catelgoButton0);
        secondCategoryButton = (Button)findViewById(R.id.catelgoButton1);
        thirdCategoryButton = (Button)findViewById(R.id.catelgoButton2);
    }

    @Override
    protected void initData() {
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        listView.setOnItemClickListener(this);
        
        firstCategoryButton.setOnClickListener(this);
        secondCategoryButton.setOnClickListener(this);
        thirdCategoryButton.setOnClickListener(this);
    }

    /**
     * Each category button sets listType to its one-based number before loading, which selects
     * list1.xml, list2.xml or list3.xml under the base directory.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.head_left:
            onBackPressed();
            break;
        case R.id.head_right:
            showPromotionDialog();
            break;
        case R.id.catelgoButton0:
            listType = "1";
            loadBookList();
            break;
        case R.id.catelgoButton1:
            listType = "2";
            loadBookList();
            break;
        case R.id.catelgoButton2:
            listType = "3";
            loadBookList();
            break;
        default:
        }
    }
    
    /**
     * Passes only the title and url to the web screen; a null item does nothing.
     */
    private void openItem(CatalogItem item) {
        if (item != null) {
            Intent intent = new Intent(activity, H5Activity.class);
            Bundle bundle = new Bundle();
            bundle.putString("title", item.title);
            bundle.putString("url", item.url);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }
    
    private static class UiHandler extends Handler {
        private final WeakReference<WXListActivity> activityRef;

        public UiHandler(WXListActivity activity) {
            activityRef = new WeakReference<WXListActivity>(activity);
        }

        /**
         * Skips the message once the activity has been collected. LIST_REFRESH and BOOK_LIST_READY
         * both show the current list.
         */
        @Override
        public void handleMessage(Message message) {
            System.out.println(message);
            if (activityRef.get() == null) {
                return;
            }
            
            switch (message.what) {
            case LIST_REFRESH:
                activityRef.get().showBookList();
                break;
                
            case CATALOG_READY:
                activityRef.get().updateCategoryButtons();
                break;
                
            case ERROR_CODE:
                activityRef.get().onBackPressed();
                break;
                
            case BOOK_LIST_READY:
                activityRef.get().showBookList();
                break;
                
            default:
            }
        }

    }

    /**
     * shownBooks may reference the same list as books, so clearing books also empties what the
     * adapter shows.
     */
    private void clearLists() {
        if (books != null) {
            books.clear();
        }
        books = null;
        if (catalogItems != null) {
            catalogItems.clear();
        }
        catalogItems = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        
        clearLists();
    }

    /**
     * Fetches baseDir/catelog.xml with a 5-second connect timeout. Only a 200 response with at
     * least one parsed entry posts CATALOG_READY. A different code, an empty catalog or any
     * exception falls through to ERROR_CODE. The stream is closed in finally even if parsing
     * throws.
     */
    private void loadCatalog() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    String catalogUrl = baseDir + File.separator + "catelog.xml";
                    URL url = new URL(catalogUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(5000);
                    conn.setRequestMethod("GET");
                    
                    if (conn.getResponseCode() == 200) {
                        InputStream is = conn.getInputStream();
                        try {
                            catalogItems = CatalogParser.parseCatalog(is);
                        }
                        finally {
                            is.close();
                            conn.disconnect();
                        }
                        
                        if (catalogItems.size() > 0) {
                            postMessage(CATALOG_READY);
                            return;
                        }
                    }
                    
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                postMessage(ERROR_CODE);
            }
        }).start();
    }

    /**
     * Same flow as loadCatalog, but it reads listType when the thread runs to pick list<N>.xml, so
     * listType must be set before the call. A non-empty result posts BOOK_LIST_READY; anything
     * else posts ERROR_CODE.
     */
    private void loadBookList() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    String catalogUrl = baseDir + File.separator + "list" + listType + ".xml";
                    URL url = new URL(catalogUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(5000);
                    conn.setRequestMethod("GET");
                    
                    if (conn.getResponseCode() == 200) {
                        InputStream is = conn.getInputStream();
                        try {
                            books = CatalogParser.parseList(is);
                        }
                        finally {
                            is.close();
                            conn.disconnect();
                        }
                        
                        if (books.size() > 0) {
                            postMessage(BOOK_LIST_READY);
                            return;
                        }
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                postMessage(ERROR_CODE);
            }
        }).start();
    }

    /**
     * Drops the message once the activity is finishing, so a late download does not act on a
     * closing screen. The handler was created with the activity, so delivery happens on the main
     * thread.
     */
    private void postMessage(int messageId) {
        if (!isFinishing()) {
            Message msg = new Message();
            msg.what = messageId;
            messageHandler.sendMessage(msg);
        }
    }

    /**
     * Builds a fresh adapter each time and records its list in shownBooks, which keeps tap
     * positions aligned with the visible rows even if books is later replaced.
     */
    private void showBookList() {
        if (books == null || isFinishing()) {
            return;
        }

        CatalogItemAdapter adapter = new CatalogItemAdapter(activity, books, baseDir);
        shownBooks = books;
        listView.setAdapter(adapter);
    }

    private void showPromotionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage("分享朋友圈并截图发送至客服微信19900000000即可半价优惠");
        builder.setTitle("推广有礼");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                
                // 开启自动分享
                PreferenceHelper.getInstance().putBoolean("auto_share", true);
            }
        });
        
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        
        builder.create().show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        
        // No entry opens without a network connection, since it is shown as a web page.
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            ToastUtil.show(activity, R.drawable.tips_warning, "请连接网络");
            return;
        }
        
        // position indexes shownBooks, the same list the current adapter shows.
        CatalogItem item = shownBooks.get(position);
        if (item != null) {
            item.baseDir = baseDir;
            openItem(item);
        }
    }
    
    /**
     * Needs at least three catalog entries. With two or fewer, the buttons keep their layout text
     * and no list loads. Otherwise entries 0, 1 and 2 label the buttons, so a four-entry catalog
     * ignores its fourth, and list 1 loads as the default view.
     */
    private void updateCategoryButtons() {
        if (isFinishing()) {
            return;
        }
        
        if (catalogItems == null || catalogItems.size() <= 2) {
            return;
        }
        
        CatalogItem item = catalogItems.get(0);
        firstCategoryButton.setText(item.getTitle());

        item = catalogItems.get(1);
        secondCategoryButton.setText(item.getTitle());

        item = catalogItems.get(2);
        thirdCategoryButton.setText(item.getTitle());
        
        listType = "1";
        loadBookList();
    }

}
