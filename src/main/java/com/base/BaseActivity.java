package com.base;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.brimera.MicroClassPhone.R;
import com.view.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's screens. onCreate runs the hooks in this order: initArgs (with the saved
 * state), initWindow (sets the content view), initView, initListener (looks up the views),
 * initPresenter, initData. The screen is its own click listener.
 */
public abstract class BaseActivity extends Activity implements View.OnClickListener {

    /** This screen, set before the hooks run. */
    protected BaseActivity activity;
    /** Log and request tag: the class's simple name. */
    protected String tag;

    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        tag = getClass().getSimpleName();
        initArgs(savedInstanceState);
        initWindow();
        initView();
        initListener();
        initPresenter();
        initData();
    }

    /** Reads the saved state, or the launching intent's extras when there is none. */
    protected void initArgs(Bundle savedInstanceState) {
    }

    /** Sets the content view. */
    protected void initWindow() {
    }

    protected void initView() {
    }

    protected void initListener() {
    }

    protected void initPresenter() {
    }

    protected void initData() {
    }

    @Override
    public void onClick(View v) {
    }

    /** Shows the loading dialog with "正在加载…". */
    public void showLoading() {
        showLoading(getString(R.string.global_loading));
    }

    public void showLoading(String msg) {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        loadingDialog.setMessage(msg);
        if (!loadingDialog.isShowing() && !isFinishing()) {
            loadingDialog.show();
        }
    }

    public void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /** Returns the permissions of the list that are not granted yet. */
    protected List<String> getDeniedPermissions(String... permissions) {
        List<String> denied = new ArrayList<String>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        return denied;
    }

    /** True when every result is PERMISSION_GRANTED (also for no results). */
    protected boolean allGranted(int[] grantResults) {
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        hideLoading();
        super.onDestroy();
    }
}
