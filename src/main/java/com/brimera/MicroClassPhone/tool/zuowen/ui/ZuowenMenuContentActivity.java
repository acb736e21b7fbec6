/*
 * Shows a titled text in a WebView. It loads a bundled HTML page and, when the page has finished
 * loading, passes the text to that page through a JavaScript setContent call. Title and content
 * come from saved state if present, otherwise from the launching intent, and are written back in
 * onSaveInstanceState. injectContent needs the WebView found in initListener and JavaScript
 * enabled in initPresenter.
 */
package com.brimera.MicroClassPhone.tool.zuowen.ui;

import android.os.Bundle;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.brimera.MicroClassPhone.R;
import com.base.BaseActivity;
import com.util.StringUtils;

public class ZuowenMenuContentActivity extends BaseActivity {
	private ImageView backButton;
	private ImageView rightButton;
	private TextView titleText;

	private static final String ZUOWEN_PAGE_URL = "file:///android_asset/zuowen.html";
	private WebView webView;
	private String title;
	private String content;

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

	public void injectContent() {
		if (StringUtils.isNotEmpty(this.content)) {
			webView.loadUrl("javascript:setContent('" + toJsStringBody(content) + "')");
		}
	}

	/**
	 * Escapes every character except ASCII letters and digits as a backslash, a 'u' and four hex
	 * digits, so the text can sit inside the single-quoted JavaScript literal. A capacity of six
	 * times the length covers the case where every character is escaped.
	 */
	private static String toJsStringBody(String s) {
		StringBuilder sb = new StringBuilder(s.length() * 6);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
					|| (c >= '0' && c <= '9')) {
				sb.append(c);
			} else {
				String hex = Integer.toHexString(c);
				sb.append("\\u");
				// Pads the hex code to four digits; a space, hex "20", is written as backslash,
				// 'u', "0020".
				for (int j = hex.length(); j < 4; j++) {
					sb.append('0');
				}
				sb.append(hex);
			}
		}
		return sb.toString();
	}

	class PageFinishedClient extends WebViewClient {

		/**
		 * Injection waits until the page has finished loading, so the setContent call runs against
		 * the loaded page.
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			injectContent();
			super.onPageFinished(view, url);
		}

	}

	final class AlertSuppressChromeClient extends WebChromeClient {

		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult result) {
			// Confirms every JavaScript alert at once and reports it handled, so no alert dialog
			// appears.
			result.confirm();
			return true;
		}
	}

	@Override
	protected void initWindow() {
		setContentView(R.layout.tool_zuowen_menu_content_activity);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// initArgs reads these keys first when the activity is recreated.
		outState.putString("title", title);
		outState.putString("content", content);
	}

	@Override
	protected void initArgs(Bundle bundle) {
		if (bundle != null) {
			title = bundle.getString("title");
			// Single quotes are stripped from the content before it is stored.
			content = bundle.getString("content").replaceAll("'", "");
		} else {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				title = extras.getString("title");
				content = extras.getString("content").replaceAll("'", "");
			}
		}
	}

	@Override
	protected void initView() {
	}

	@Override
	protected void initPresenter() {
		titleText.setText(title);
		rightButton.setVisibility(View.INVISIBLE);

		WebSettings ws = webView.getSettings();

		ws.setJavaScriptEnabled(true);
		ws.setSaveFormData(false);
		ws.setSavePassword(false);

		ws.setSupportZoom(false);

		webView.setWebChromeClient(new AlertSuppressChromeClient());
		webView.setWebViewClient(new PageFinishedClient());
		webView.loadUrl(ZUOWEN_PAGE_URL);
	}

	@Override
	protected void initListener() {
		backButton = (ImageView) findViewById(R.id.head_left);
		rightButton = (ImageView) findViewById(R.id.head_right);
		titleText = (TextView) findViewById(R.id.head_title);
		webView = (WebView) findViewById(R.id.wv);
	}

	@Override
	protected void initData() {
		backButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		content = null;
	}
}
