/*
 * Shows an about screen with the app version, an info text and a contact button. On tablets the
 * button opens the feedback screen; on other devices it places a direct phone call. The call path
 * first asks for CALL_PHONE through requestPermissions and dials at once only when the permission
 * is already granted. Otherwise the call happens in onRequestPermissionsResult after the user
 * grants it. Views are looked up in initListener, so that step must run before initPresenter fills
 * them and initData attaches click handlers.
 */
package com.brimera.MicroClassPhone.user;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;
import com.brimera.MicroClassPhone.R;
import com.base.BaseActivity;
import com.util.ScreenUtil;

import java.util.List;

/**
 * 关于我们页
 */
public class AboutActivity extends BaseActivity {
    private TextView versionText;
    private TextView infoText;
    private ImageView backButton;
    private TextView titleText;
    private Button callButton;

    // 需要的权限
    private String[] permissions = new String[]{
            Manifest.permission.CALL_PHONE,
    };

    @Override
    protected void initArgs(Bundle bundle) {

    }

    @Override
    protected void initWindow() {
        setContentView(R.layout.about_activity_layout);
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void initPresenter() {
        titleText.setText("关于我们");
        String version = ScreenUtil.getVersionName(activity);
        // The version_info resource is a format pattern, and String.format inserts the version
        // name into it.
        versionText.setText(String.format(getResources().getString(R.string.version_info),version));
        infoText.setText(R.string.about_company_info);
        callButton.setText("咨询电话：010-55501234");
    }

    @Override
    protected void initListener() {
        // Assigns every view field; initPresenter and initData dereference them, so they would
        // throw if run before this.
        versionText = (TextView) findViewById(R.id.tv_version);
        backButton = (ImageView) findViewById(R.id.head_left);
        titleText = (TextView) findViewById(R.id.head_title);
        callButton = (Button) findViewById(R.id.callButton);
        infoText = (TextView) findViewById(R.id.infoTextView);

    }

    @Override
    protected void initData() {
        backButton.setOnClickListener(this);
        callButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v){

        switch (v.getId()){
            case R.id.head_left:
                onBackPressed();
                break;
            case R.id.callButton:
                contactService();
                break;
        }
        // The click is handed to the base class after local handling, so any behaviour it defines
        // still runs.
        super.onClick(v);
    }

    private void contactService() {
        // Device type picks the channel: tablets get the feedback screen, other devices dial.
        if (ScreenUtil.isTablet(activity)) {
            FeedbackAPI.openFeedbackActivity();
        } else {
            dialPhone();
        }
    }

    /**
     * 拔打电话
     */
    private void dialPhone() {
        // 检查是否有拔打电话的权限
        requestPermissions(permissions);
        // Permission requests are asynchronous, so on the first press the system dialog is only
        // shown and the checks below still fail; the call is placed from onRequestPermissionsResult
        // once permission has been granted.
        String packageName = ScreenUtil.getPackageName(activity);
        int result = getPackageManager().checkPermission(Manifest.permission.CALL_PHONE, packageName);
        // Both the package manager check and the ContextCompat check must report granted, because
        // ACTION_CALL dials without user confirmation and requires this permission.
        if (result == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+"010-55501234"));//直接呼叫
            startActivity(intent);
        }
    }
    private void requestPermissions(String... permissions) {
        if (permissions == null) {
            return;
        }
        // 获得未授权的权限
        List<String> deniedPermissions = getDeniedPermissions(permissions);
        // 请求授权
        if (deniedPermissions != null && deniedPermissions.size() > 0) {
            // Request code 0 must match the check in onRequestPermissionsResult; the list is
            // converted to the array form the API takes.
            ActivityCompat.requestPermissions(activity, deniedPermissions.toArray(new String[deniedPermissions.size()]), 0);
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 0 matches the request in requestPermissions; granting here places the call.
        if (requestCode == 0) {
            // 验证权限
            if (grantResults.length > 0 && allGranted(grantResults)) {
                dialPhone();
            }
        }
    }
}
