/*
 * Shows a two-level menu of composition tips or materials, chosen by the "typeID" extra. On start
 * it reads a cached JSON file for that type if one exists, and otherwise fetches the menu through
 * ZuowenInfoRequest and writes the response to that file. parseGroups turns the JSON into runs of
 * entries that share a class and stores them in the groups field. showGroups hands that field to
 * ZuowenMenuExpandableAdapter and expands every group. Tapping a child opens
 * ZuowenMenuContentActivity with that entry's id, title and content. initArgs must set typeId
 * before initView and initPresenter run, and initPresenter needs the views that initListener
 * assigns.
 */
package com.brimera.MicroClassPhone.tool.zuowen.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brimera.MicroClassPhone.R;
import com.brimera.MicroClassPhone.main.MyApplication;
import com.brimera.MicroClassPhone.tool.zuowen.request.ZuowenInfoRequest;
import com.base.BaseActivity;
import com.net.http.HttpClient;
import com.net.http.RequestConfig;
import com.net.http.HttpCallback;
import com.util.FileUtils;
import com.util.NetworkUtils;
import com.util.StorageUtils;
import com.util.StringUtils;
import com.util.log.Logger;
import com.view.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZuowenMenuListActivity extends BaseActivity{

	
	private ImageView backButton;
	private ImageView rightButton;
	private TextView titleText;
	private ExpandableListView listView;
	
	private String typeId;
	private List groups;
	private String filePath;
	
	/**
	 * Looks up the tapped entry in the groups field by position and opens the content screen only
	 * when the entry has non-empty content.
	 */
	private ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener() {

		@Override
		public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id) {
			
			List childs = (ArrayList)groups.get(groupPosition);
			if(null != childs){
				JSONObject obj = (JSONObject)childs.get(childPosition);
				Intent intent = new Intent(activity,
						ZuowenMenuContentActivity.class);
				Bundle bundle = new Bundle();
				// The empty defaults mean that a missing key stops the copying there, leaving
				// content empty so nothing is opened.
				String zuowenid = "";
				String title = "";
				String content = "";
				try {
					zuowenid = obj.getString("zuowenid");
					title = obj.getString("title");
					content = obj.getString("content");
				} catch (Exception e) {
					e.printStackTrace();
				}
				if(StringUtils.isNotEmpty(content)){
					bundle.putString("zuowenid", zuowenid);
					bundle.putString("content", content);
					bundle.putString("title", title);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
			
			// Returning false leaves the click unconsumed.
			return false;
		}
	};
	@Override
	public void onClick(View v) {
		// The back button is handled here, and the click is still passed to the base class.
		if(v.getId() == R.id.head_left){
			onBackPressed();
		}
		super.onClick(v);
	}
	
	private void fetchMenu(){
		// With no network nothing happens at all: no loading indicator and no toast.
		if(NetworkUtils.isNetworkAvailable(activity))
		if(!activity.isFinishing()){
			showLoading();
			Random random = new Random();
			RequestConfig config = MyApplication.getAppInfo(String.valueOf(random.nextLong()));
			final ZuowenInfoRequest request = new ZuowenInfoRequest(config, typeId);
			String url = request.fetchInfo();
			HttpClient.execute(url, tag, new HttpCallback(){

				@Override
				public void onFailure(Call call, Exception e) {
					// A cancelled call neither hides the loading indicator nor shows the error
					// toast.
					if(!call.isCanceled()){
						hideLoading();
						ToastUtil.show(activity, R.drawable.tips_error, "没有找到，再试试吧！");
					}
				}

				@Override
				public void onSuccess(String res) {
					String r = request.parseInfo(res);
					hideLoading();
					Logger.debug(tag, r);
					// An empty parse result leaves both the cache file and the shown list
					// untouched.
					if (StringUtils.isNotEmpty(r)) {
						FileUtils.deleteFile(filePath);
						if (FileUtils.writeString(filePath, r)) {
							Logger.debug(tag, "string 文件写入成功");
						}
						// Groups are parsed from r itself, not read back from the file, so the
						// menu still shows if the write fails.
						groups = parseGroups(r);
						showGroups();
					}
				}
				
			});
		}
	}

	private void showGroups() {
		// A null result (parse failure) or an empty list sets no adapter, so the previous list
		// stays on screen.
		if(null != groups && groups.size() >= 1){
			ZuowenMenuExpandableAdapter adapter = new ZuowenMenuExpandableAdapter(activity,groups);
			listView.setAdapter(adapter);
			int groupCount = adapter.getGroupCount();
			for(int i=0;i<groupCount;i++){
				listView.expandGroup(i);
			}
		}
	}
	
	// Groups consecutive entries that share the same "class" value
	private List parseGroups(String result) {
		// Traced with classes A, A, B: at i=0 children=[A0]; at i=1 the class matches, giving
		// [A0,A1]; at i=2, the last entry, the class differs, so [A0,A1] is added, then [B2] is
		// started and added, giving [[A0,A1],[B2]]. A single entry takes the final else branch and
		// becomes one group. An empty array returns an empty list, and a missing "list" or "class"
		// key returns null.
		try {
			JSONObject res = new JSONObject(result);
			JSONArray jsonArray = res.getJSONArray("list");
			List groups = new ArrayList();
			List children = new ArrayList();
			JSONObject object;
			int size = jsonArray.length();
			for (int i = 0; i < size; i++) {
				object = jsonArray.getJSONObject(i);
				if(i + 1 < size){
					if(i - 1 < 0){
						children = new ArrayList();
						children.add(object);
					}else{
						JSONObject prev = jsonArray.getJSONObject(i - 1);
						if(object.getString("class").equals(prev.getString("class"))){
							children.add(object);
						}else{
							groups.add(children);
							children = new ArrayList();
							children.add(object);
						}
					}
				}else{
					if(i - 1 >= 0){
						JSONObject prev = jsonArray.getJSONObject(i - 1);
						if(object.getString("class").equals(prev.getString("class"))){
							children.add(object);
							if(size - 1 == i){
								groups.add(children);
							}
						}else{
							groups.add(children);
							children = new ArrayList();
							children.add(object);
							if(i + 1 == size){
								groups.add(children);
							}
						}
					}else{
						children.add(object);
						groups.add(children);
					}
				}
			}
			
			return groups;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void initWindow() {
		setContentView(R.layout.tool_zuowen_menu_activity);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved under the same key as the intent extra, so initArgs reads it the same way from
		// either source.
		outState.putString("typeID", typeId);
	}
	@Override
	protected void initArgs(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			typeId = savedInstanceState.getString("typeID");
		} else {
			Bundle extra = getIntent().getExtras();
			if (extra != null) {
				this.typeId = extra.getString("typeID");
			}
		}
	}

	@Override
	protected void initView() {
		// Only "1" and "2" map to a cache file; any other value leaves filePath null, and
		// initPresenter passes it to new File.
		if(typeId.equals("1")){
			filePath = StorageUtils.getDataPath() + File.separator + "zuowen_jiqiao.txt";
		}else if(typeId.equals("2")){
			filePath = StorageUtils.getDataPath() + File.separator + "zuowen_sucai.txt";
		}
	}

	@Override
	protected void initPresenter() {
		
		if(typeId.equals("1")){
			titleText.setText("作文技巧");
		}else if(typeId.equals("2")){
			titleText.setText("作文素材");
		}
		
		rightButton.setVisibility(View.GONE);
		
		// Once a cache file exists it is always used instead of fetching; content of one character
		// or less shows nothing and triggers no fetch.
		File file = new File(filePath);
		if(file.exists()){
			String content = null;
			try {
				content = FileUtils.readString(filePath);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(StringUtils.isNotEmpty(content) && content.length() > 1){
				groups = parseGroups(content);
				showGroups();
			}
		}else{
			fetchMenu();
		}
	}

	@Override
	protected void initListener() {
		backButton = (ImageView)findViewById(R.id.head_left);
		titleText = (TextView)findViewById(R.id.head_title);
		rightButton = (ImageView)findViewById(R.id.head_right);
		listView = (ExpandableListView)findViewById(R.id.listView);
	}

	@Override
	protected void initData() {
		backButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
		listView.setOnChildClickListener(childClickListener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(null != groups){
			// Clears the same list object the adapter holds.
			groups.clear();
		}
		groups = null;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}


}
