/*
 * Shows one essay in a WebView. A local HTML page loads first, and only after it finishes is the
 * essay fetched over HTTP, parsed, joined with the teacher's comment and pushed into the page
 * through a JavaScript setContent call posted via a Handler. The screen arguments come from saved
 * state or intent extras and are saved again when the activity is recreated. The title bar's right
 * button stores the essay as a favorite in preferences.
 */
package com.brimera.MicroClassPhone.tool.zuowen.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.brimera.MicroClassPhone.R;
import com.brimera.MicroClassPhone.main.MyApplication;
import com.brimera.MicroClassPhone.tool.zuowen.model.ZuowenContent;
import com.brimera.MicroClassPhone.tool.zuowen.request.ZuowenContentRequest;
import com.base.BaseActivity;
import com.base.PreferenceHelper;
import com.net.http.HttpCallback;
import com.net.http.HttpClient;
import com.net.http.RequestConfig;
import com.util.NetworkUtils;
import com.util.StringUtils;
import com.view.ToastUtil;

import java.lang.ref.WeakReference;
import java.util.Random;

import okhttp3.Call;

import org.json.JSONObject;

/**
 * 作文内容展示
 * 
 */
public class ZuowenContentActivity extends BaseActivity {
	private static final String PAGE_URL = "file:///android_asset/zuowen.html";
	/**
	 * A static handler subclass holding the activity only weakly, so a delayed content message
	 * does not keep a finished activity reachable.
	 */
	private final Handler handler = new ContentHandler(this);
	private ImageView leftButton;
	private ImageView rightButton;
	private TextView titleView;
	private WebView webView;
	private ZuowenContentRequest contentRequest;
	
	/**
	 * Screen arguments; id selects the essay to fetch and is also the key used to detect duplicate
	 * favorites.
	 */
	private String grade;
	private String type;
	private String title;
	private String id;
	private String wordId;
	private String level;

	@Override
	protected void initWindow() {
		setContentView(R.layout.tool_zuowen_content_activity);
	}

	@Override
	protected void initView() {
		
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Keys match those read in initArgs, where the title is stored under "name".
		outState.putString("id", id);
		outState.putString("name", title);
		outState.putString("wordid", wordId);
		outState.putString("type", type);
		outState.putString("grade", grade);
		outState.putString("level", level);
	}

	@Override
	protected void initArgs(Bundle bundle) {
		// Saved state takes precedence over the launching intent. If both are absent, every
		// argument stays null and loadContent requests nothing.
		if (bundle != null) {
			id = bundle.getString("id");	
			title = bundle.getString("name");
			wordId = bundle.getString("wordid");
			type = bundle.getString("type");
			grade = bundle.getString("grade");
			level = bundle.getString("level");
		} else {
			Bundle b = getIntent().getExtras();
			if (b != null) {
				id = b.getString("id");
				title = b.getString("name");
				wordId = b.getString("wordid");
				type = b.getString("type");
				grade = b.getString("grade");
				level = b.getString("level");
			}
		}
	}
	
	@Override
	protected void initPresenter() {
		// Uses the views found in initListener, which must already have run.
		titleView.setText(title);
		
		
		rightButton.setVisibility(View.VISIBLE);
		rightButton.setImageResource(R.drawable.title_btn_favorite);
		
		WebSettings settings = webView.getSettings();
		// JavaScript must be enabled, because the content is injected by calling setContent inside
		// the page.
		settings.setJavaScriptEnabled(true);
		settings.setSaveFormData(false);
		settings.setSavePassword(false);
		settings.setSupportZoom(false);
		
		webView.setWebChromeClient(new ChromeClient());
		// The page-finished client starts the network load, so content is requested only after the
		// page that defines setContent has loaded.
		webView.setWebViewClient(new PageFinishedClient());
        webView.loadUrl(PAGE_URL);
	}
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.head_left:
        	onBackPressed();
            break;
			 case R.id.head_right:
				 //收藏记录以 | 分隔保存，已收藏过则不再重复保存
				 String favorite = PreferenceHelper.getInstance().getString("zuowenFavorite");
				 JSONObject object = new JSONObject();
				 try{
						object.put("name", title);
						object.put("zuowenid", id);
						object.put("level", level);
						object.put("typeid", type);
						object.put("wordid", wordId);
						object.put("gradeid", grade);
				}catch(Exception e){
					e.printStackTrace();
				}
				 
				 // A stored value of length 1 or less counts as no favorites and is overwritten
				 // with the single new entry.
				 if(StringUtils.isNotEmpty(favorite) && favorite.length() > 1){
					 String[] list = favorite.split("\\|");
					 // If a stored entry fails to parse, the catch ends the duplicate scan, and
					 // the new object is then appended without checking the remaining entries.
					 try {
						for (String item : list) {
							 JSONObject item_json = new JSONObject(item);
							 if(id.equals(item_json.getString("zuowenid"))){
								 ToastUtil.show(this.activity,
											R.drawable.tips_success, "已收藏", 1000);
								 return;
							 }
							}
					} catch (Exception e) {
						e.printStackTrace();
					}
					 
					 favorite += "|"+ object.toString();
					 
					 PreferenceHelper.getInstance().putString("zuowenFavorite", favorite);
				 }else{
					 PreferenceHelper.getInstance().putString("zuowenFavorite", object.toString());
				 }
				 
				 ToastUtil.show(this.activity,
							R.drawable.tips_success, "已收藏", 1000);
				 break;
        default:
        	break;
        }
        // The base class sees every click, including right after a new favorite is saved; only the
        // duplicate case returns before reaching it.
        super.onClick(v);
    }

	@Override
	protected void initListener() {
		leftButton = (ImageView) findViewById(R.id.head_left);
		rightButton = (ImageView) findViewById(R.id.head_right);
		titleView = (TextView) findViewById(R.id.head_title);
		webView = (WebView) findViewById(R.id.wv);
	}

	@Override
	protected void initData() {
		leftButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
	}
	
	/** 加载数据 **/
	private void loadContent() {
		// Nothing is requested without an id or without a network connection, and neither case
		// shows a message.
		if (StringUtils.isEmpty(id)) {
			return;
		}
		
		if (NetworkUtils.isNetworkAvailable(this.activity)) {
			showLoading();
			// A new random long, as decimal text, is passed for each request.
			RequestConfig account = MyApplication.getAppInfo(String.valueOf(new Random().nextLong()));
			final ZuowenContentRequest request = new ZuowenContentRequest(account, id);
			HttpClient.execute(request.fetchContent(), tag,
				new HttpCallback() {
				@Override
				public void onFailure(Call call, Exception e) {
					// Hides the loading view and leaves the screen unless the call was cancelled.
					if (!call.isCanceled()) {
						hideLoading();
						onBackPressed();
					}
				}
				
				
				@Override
				public void onSuccess(String data) {				
					ZuowenContent item = request.parseContent(data);
					
					hideLoading();
					// A null parse result leaves the page without content and shows no error.
					if(item != null){
						// Joins the body, a bold label and the comment; for example, content "A"
						// and comment "B" give "A<br><b>名师点评：</b>B". Every single quote in the
						// result is then removed.
						String result = item.getContent() + "<br><b>名师点评：</b>" + item.getComment();
						result = result.replaceAll("'", "");
						Message message = handler.obtainMessage(1, result);
						// Posted with a 500 ms delay to the handler, which was created on the main
						// thread and so calls into the WebView there.
						handler.sendMessageDelayed(message, 500);
					}
				}
			});
		}
	}
	
	/* 将作文内容写入网页 */
    private static class ContentHandler extends Handler {
        private final WeakReference<ZuowenContentActivity> activityRef;

        public ContentHandler(ZuowenContentActivity activity) {
            activityRef = new WeakReference<ZuowenContentActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
        	System.out.println(msg);
            // Messages that arrive after the activity has been collected are dropped.
            if (activityRef.get() == null)
                return;

            if (msg.what == 1) {
            	String content = (String)msg.obj;
            	// JSONObject.quote turns the text into an escaped, double-quoted JavaScript string
            	// literal. Each percent sign becomes its JavaScript unicode escape, so loading the
            	// javascript: URL cannot read it as a percent escape; "50%" still arrives in the
            	// page as "50%".
            	String argument = JSONObject.quote(content).replace("%", "\\u0025");
            	activityRef.get().webView.loadUrl("javascript:setContent(" + argument + ")");
            }
        }
    }
    
    final class ChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            // Every JavaScript alert is confirmed at once and reported as handled, so no dialog
            // appears.
            result.confirm();
            return true;
        }
    }
    
    class PageFinishedClient extends WebViewClient {
    	@Override
    	public void onPageFinished(WebView view, String url) {
    		// Runs on every finished page load, and each run starts a new content request.
    		loadContent();
    		super.onPageFinished(view, url);
		}
    }
}
