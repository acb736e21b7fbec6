/*
 * Shows the table of contents for one book. The edition id and book come from the launching intent
 * or the saved state. The catalogue is fetched asynchronously through CatalogClient and listed
 * with TingxieContentsAdapter. Tapping an entry opens H5Activity on a detail URL built from the
 * entry title and the book. The grade-volume code is the grade id plus a for 上 or b for 下, and it
 * is built the same way for the catalogue request and the detail URL. initPresenter uses book and
 * titleView, so initArgs and initListener must have run before it.
 */
package com.brimera.MicroClassPhone.tool.tingxie;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brimera.MicroClassPhone.R;
import com.brimera.MicroClassPhone.main.MyApplication;
import com.brimera.MicroClassPhone.data.store.Book;
import com.brimera.MicroClassPhone.main.ApiPaths;
import com.brimera.MicroClassPhone.tool.html5.H5Activity;
import com.base.BaseActivity;
import com.net.http.HttpClient;
import com.net.http.RequestConfig;
import com.net.http.HttpCallback;
import com.util.NetworkUtils;
import com.util.StringUtils;
import com.view.ToastUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import okhttp3.Call;

/**
 * 听写内容目录界面
 */
public class TingxieContentsActivity extends BaseActivity {

    private ImageView backButton;
    private TextView titleView;
    private ListView listView;
    private List<ContentItem> items;
	private Book book;
	private String editionId;
    
	@Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	outState.putString("editionId", editionId);
    	outState.putSerializable("book", book);
    }
    
    @Override
	protected void initArgs(Bundle savedInstanceState) {
    	 Bundle bundle = null;

         // Saved state takes precedence over the intent; book must be present in one of them,
         // because initPresenter reads it without a null check.
         if (savedInstanceState != null) {
             bundle = savedInstanceState;
             editionId = bundle.getString("editionId");
 			 book = (Book) bundle.getSerializable("book");
         } else {
             bundle = getIntent().getExtras();
             if (bundle != null) {
                 editionId = bundle.getString("editionId");
                 book = (Book) bundle.getSerializable("book");
 			}
         }
	}
    
    @Override
    protected void initView() {
    	
    }
    
    @Override
    protected void initListener() {
    	// initData and initPresenter use these views, so these lookups must already have run.
    	backButton = (ImageView) findViewById(R.id.head_left);
        titleView = (TextView) findViewById(R.id.head_title);
        listView = (ListView) findViewById(R.id.listView);		
	}

    @Override
    protected void initWindow() {
    	setContentView(R.layout.tingxie_contents_activity);
	}
    
    @Override
    protected void initData() {
		backButton.setOnClickListener(this);
        listView.setOnItemClickListener(itemClickListener);
	}
    
    @Override
    protected void initPresenter(){
		titleView.setText(book.getBookName());
        listView.setVisibility(View.VISIBLE);
        loadContents();
	}
	
    private void loadContents() {
        if (NetworkUtils.isNetworkAvailable(activity)) {
            showLoading();

            // For example, grade id 3 with a book name containing 上 gives 3a, and a name with
            // neither character gives just 3.
            String gName = book.getGradeId() + getVolumeCode(book.getBookName());

            RequestConfig config = MyApplication.getAppInfo(String.valueOf(new Random().nextLong()));

            final CatalogClient client = new CatalogClient(config, gName, editionId);

            HttpClient.execute(client.requestCatalog(), tag, new HttpCallback() {

                @Override
                public void onFailure(Call call, Exception e) {
                    // A canceled call shows nothing; only other failures hide the loading view and
                    // show the retry toast.
                    if (!call.isCanceled()) {
                        hideLoading();
                        ToastUtil.show(activity, R.drawable.tips_error, "出问题了，请重试");
                    }
                }

                @Override
                public void onSuccess(String result) {
                    // Parsing runs before hideLoading. A null list shows the same error toast,
                    // while an empty list is still handed to the adapter.
                    List<ContentItem> list = client.parseCatalog(result);
                    hideLoading();

                    if (list != null) {
                        items = list;
                        showContents();
                    } else {
                        ToastUtil.show(activity, R.drawable.tips_error, "出问题了，请重试");
                    }
                }
            });
        } else {
            ToastUtil.show(activity, R.drawable.tips_error, R.string.global_no_internet);
        }
    }
    
    /**
     * The adapter reads items by reference, and onItemClick indexes the same list, so the two stay
     * in step.
     */
    private void showContents() {
    	TingxieContentsAdapter adapter = new TingxieContentsAdapter(this, items);
        listView.setAdapter(adapter);
	}
    
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The list has no header rows, so the click position indexes items directly.
            ContentItem item = items.get(position);

            Intent intent = new Intent(activity, H5Activity.class);
            Bundle bundle = new Bundle();
            bundle.putString("title", "听写助手");
            bundle.putString("url", buildDetailUrl(item.title));
            intent.putExtras(bundle);
            startActivity(intent);
        }
    };

    /**
     * The query holds title, eid, gname (the same code as the catalogue request), a year taken
     * from the book name, and gid; StringUtils.buildUrl is given UTF-8 as the charset.
     */
    private String buildDetailUrl(String title) {
    	String ip = ApiPaths.getHost("s_service_url") + "/ting/detail";
    	Map<String, String> paramMap = new HashMap<String, String>();
    	paramMap.put("title", title);
    	paramMap.put("eid", editionId);
    	paramMap.put("gname", book.getGradeId() + getVolumeCode(book.getBookName()));
		paramMap.put("year", extractYear(book.getBookName()));
		paramMap.put("gid", "" + book.getGradeId());
    	return StringUtils.buildUrl(ip, paramMap, "UTF-8");
    }
    
    /**
     * 上 is checked first, so a name containing both characters yields a; a name with neither
     * yields an empty string.
     */
    private String getVolumeCode(String volume) {
		String volumeCode = "";
		if (volume.contains("上")) {
			volumeCode = "a";
		} else if (volume.contains("下")) {
			volumeCode = "b";					
		}
		return volumeCode;
	}
    
    /**
     * Takes the four characters starting at the first 20, only when at least one more character
     * follows them. For 语文2013上册, 20 is at index 2 and the length is 8, 8 > 6, so the year is
     * 2013. With no 20 in the name the result is empty.
     */
    private String extractYear(String bookName) {
		String year = "";
		if (bookName.contains("20")) {
			int index = bookName.indexOf("20");
			int length = bookName.length();
			if (length > index + 4) {
				year = bookName.substring(index, index + 4);
			}
		}
		return year;
	}
    
    /**
     * Clears the list that the adapter also reads and drops the reference to the book.
     */
    private void releaseResources() {
		book = null;
		if (items != null) 
			items.clear();
		items = null;
		book = null;
	}
    
    @Override
	public void onClick(View v) {
    	switch (v.getId()) {
		case R.id.head_left:
			onBackPressed();
			break;
		}
		super.onClick(v);
	}
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseResources();
    }

}
