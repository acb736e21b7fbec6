/*
 * Shows one question image full-screen from the "url" extra, loaded with Universal Image Loader
 * and cached in memory and on disk; tapping the top view closes the screen.
 */
package com.brimera.MicroClassPhone.test.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.brimera.MicroClassPhone.R;
import com.base.BaseActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.util.StringUtils;

public class TestQuestionImageActivity extends BaseActivity {

    private View topView;

    private ImageView questionImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initWindow() {
        setContentView(R.layout.test_scale_activity);
    }

    @Override
    protected void initArgs(Bundle savedInstanceState) {
    }

    @Override
    protected void initPresenter() {
        ImageLoader imageLoader = ImageLoader.getInstance();
        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisk(true).build();
        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        if (StringUtils.isNotEmpty(url) && (url.contains("http://") || url.contains("https://"))) {
            // A failure inside displayImage is printed, and the screen stays open with no image.
            try {
                imageLoader.displayImage(url, questionImage, options);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            onBackPressed();
        }
    }

    @Override
    protected void initListener() {
        questionImage = (ImageView) findViewById(R.id.questionImage);
        topView = findViewById(R.id.topView);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.topView:
                onBackPressed();
                break;
        }
    }

    @Override
    protected void initData() {
        topView.setOnClickListener(this);
    }

    @Override
    protected void initView() {

    }

}
