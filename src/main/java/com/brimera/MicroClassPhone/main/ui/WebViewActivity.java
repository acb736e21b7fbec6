/*
 * Shows one web page named in the launch extras, with a header title, a back button and a progress
 * bar. BaseActivity's hooks set it up: initArgs reads the extras, initWindow sets the layout,
 * initView finds the views and initListener wires the left button. initPresenter uses the views
 * and extras the other hooks fill, so it needs them to have run first; it then configures the
 * WebView and starts the load.
 */
package com.brimera.MicroClassPhone.main.ui;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.base.BaseActivity;
import com.brimera.MicroClassPhone.R;

/**
 * 网页界面: shows the page of the extra "url" under the title of the extra "title". Links open in
 * the same view; the header's left button closes the screen. Subclasses give the header's right button
 * (rightButton) its image and job.
 */
public class WebViewActivity extends BaseActivity {

    protected ImageView leftButton;
    protected ImageView rightButton;
    protected TextView titleView;
    protected WebView webView;
    protected ProgressBar progressBar;
    protected String title;
    protected String url;

    @Override
    protected void initArgs(Bundle savedInstanceState) {
        Bundle extras = getIntent().getExtras();
        // With no extras, title and url stay null: the title shows empty and no page is loaded.
        if (extras != null) {
            title = extras.getString("title");
            url = extras.getString("url");
        }
    }

    @Override
    protected void initWindow() {
        setContentView(R.layout.main_activity_webview_layout);
    }

    @Override
    protected void initView() {
        leftButton = (ImageView) findViewById(R.id.head_left);
        rightButton = (ImageView) findViewById(R.id.head_right);
        titleView = (TextView) findViewById(R.id.head_title);
        webView = (WebView) findViewById(R.id.webView);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
    }

    @Override
    protected void initListener() {
        // Only the left button gets a listener here; rightButton is left to subclasses, and
        // onClick ignores other ids.
        leftButton.setOnClickListener(this);
    }

    /**
     * Sets the title and starts loading the page.
     */
    @Override
    protected void initPresenter() {
        titleView.setText(title);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String link) {
                // Loading each link in this view and returning true keeps navigation inside this
                // screen.
                view.loadUrl(link);
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                // The bar shows while a load is under way and hides at 100, e.g. 40 shows it and
                // 100 hides it; a new load that reports less shows it again.
                progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            }
        });
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.head_left) {
            onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Destroyed before super.onDestroy so its resources are freed while the activity still
        // holds it.
        webView.destroy();
        super.onDestroy();
    }
}
