/*
 * Runs one phone-number screen for two flows, new-account registration and password reset, chosen
 * by the "isResetPassword" intent extra. The user first asks for an SMS code through
 * requestVerifyCode, which on success locks the phone field and sets codeSent. submitRegister then
 * checks the password locally and posts either a SetPasswordRequest or a RegisterRequest. A
 * successful registration stores the user in UserDao and preferences, binds the number to the push
 * service, sets RESULT_OK and closes the screen after a delay through RegisterHandler.
 * initListener must run before initData and initPresenter, because they use the views it looks up.
 */
package com.brimera.MicroClassPhone.login;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.brimera.MicroClassPhone.R;
import com.brimera.MicroClassPhone.database.UserDao;
import com.brimera.MicroClassPhone.database.UserInfo;
import com.brimera.MicroClassPhone.login.request.RegisterRequest;
import com.brimera.MicroClassPhone.login.request.SetPasswordRequest;
import com.brimera.MicroClassPhone.login.request.VerifyCodeRequest;
import com.brimera.MicroClassPhone.main.ApiPaths;
import com.brimera.MicroClassPhone.main.MyApplication;
import com.brimera.MicroClassPhone.main.ui.WebViewActivity;
import com.base.BaseActivity;
import com.base.PreferenceHelper;
import com.net.http.HttpCallback;
import com.net.http.HttpClient;
import com.net.http.RequestConfig;
import com.util.ActivityUtil;
import com.util.AppExitHelper;
import com.util.AppUtil;
import com.util.DeviceUtil;
import com.util.NetworkUtils;
import com.util.ScreenUtil;
import com.util.StringUtils;
import com.util.crypto.CryptoUtil;
import com.view.ToastUtil;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Random;

import okhttp3.Call;

import org.json.JSONObject;

/**
 * 注册界面
 */
public class RegisterActivity extends BaseActivity implements TextView.OnEditorActionListener {

    /**
     * Message codes for RegisterHandler: MSG_FINISH is posted 1000 ms after a successful
     * registration and goes back; MSG_SHOW_KEYBOARD is posted 200 ms after initData.
     */
    private static final int MSG_FINISH = 300;
    private static final int MSG_SHOW_KEYBOARD = 301;
    /**
     * Read from the intent extra; when true the login buttons only go back, and when false they
     * also start a new LoginActivity.
     */
    public boolean isFromLogin = false;
    /**
     * Also read from the intent; it sets the title, is passed to the verify-code request and picks
     * which request submitRegister sends.
     */
    public boolean isResetPassword = false;
    /**
     * Set only after the server answers "200" to a code request and never cleared here, so later
     * taps on the verify button only show a warning toast.
     */
    public boolean codeSent = false;
    private ImageView leftButton;
    private ImageView rightButton;
    private TextView titleText;
    private EditText phoneEditText;
    private EditText passwordEditText;
    private EditText verifyEditText;
    private Button registerButton;
    private Button verifyButton;
    private TextView agreeText;
    private TextView helpText;
    private TextView loginText;

    /**
     * Queued delayed messages hold the activity only weakly; onDestroy clears all of them.
     */
    private final Handler handler = new RegisterHandler(this);
    private String[] requiredPermissions = new String[]{Manifest.permission.CALL_PHONE};
    /**
     * Both are read again on each submit; the registration success callback uses these fields to
     * build the stored user.
     */
    private String phoneNumber;
    private String password;

    @Override
    protected void onPause() {
        // Drops a pending keyboard message so the keyboard does not appear after the screen has
        // left the foreground; finish messages stay queued.
        super.onPause();
        if (handler != null) {
            handler.removeMessages(MSG_SHOW_KEYBOARD);
        }
    }

    private void showKeyboard() {
        // Forces the soft keyboard onto the phone field; it is reached only through
        // MSG_SHOW_KEYBOARD.
        InputMethodManager imm = (InputMethodManager) phoneEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(phoneEditText, InputMethodManager.SHOW_FORCED);
    }

    private void hideKeyboard() {
        // Uses the phone field's window token, so the keyboard closes for the whole window
        // whichever field has focus.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(phoneEditText.getWindowToken(), 0); //隐藏键盘
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears every message with a null token, so a delayed finish or keyboard message cannot
        // reach a destroyed screen.
        handler.removeCallbacksAndMessages(null);
        AppExitHelper.release(MyApplication.getInstance());
    }

    @Override
    public void onClick(View v) {
        // All clicks wired in initPresenter arrive here, and each one is passed on to the base
        // class afterward.
        switch (v.getId()) {
            case R.id.head_left:
                hideKeyboard();
                onBackPressed();
                break;
            // The text link and the header's right button act the same: go back, then open
            // LoginActivity unless this screen was started from it.
            case R.id.loginText:
            case R.id.head_right:
                hideKeyboard();
                onBackPressed();
                if (!isFromLogin) {
                    startActivity(new Intent(activity, LoginActivity.class));
                }
                break;
            case R.id.helpText:
                showServiceDialog();
                break;
            case R.id.agreeText:
                openAgreement();
                break;
            case R.id.verifyButton:
                // Once a code has been sent, the button stops asking again and only reminds the
                // user to check their messages.
                if (codeSent) {
                    ToastUtil.show(activity, R.drawable.tips_warning, "已发送验证码，请查收短信");
                } else {
                    requestVerifyCode();
                }
                break;
            case R.id.register_btn:
                hideKeyboard();
                submitRegister();
                break;
        }
        super.onClick(v);
    }

    private void openAgreement() {
        Intent intent = new Intent(activity, WebViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("title", "服务协议");
        // The page URL is the host stored under "wap_service_url" plus a fixed path, and
        // WebViewActivity receives it with the title as bundle extras.
        bundle.putString("url", ApiPaths.getHost("wap_service_url") + "/app/agreement.html");
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * 显示拨打客服电话的对话框
     */
    public void showServiceDialog() {
        // Stops here if the activity is already destroyed, so no dialog is built for a dead
        // window.
        if (ActivityUtil.isDestroyed(this)) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage("客服热线：010-12345678");
        builder.setTitle("温馨提示");
        builder.setPositiveButton("拨号", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                callCustomerService();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * 拨打客服热线
     */
    private void callCustomerService() {
        //动态获取拨打电话权限
        requestRequiredPermissions(requiredPermissions);
        //获取包名
        String packageName = ScreenUtil.getPackageName(activity);
        // The permission request above returns at once and its answer comes later, so on a first
        // call the check below fails and nothing is dialed; onRequestPermissionsResult calls this
        // method again once the user grants it.
        PackageManager pm = getPackageManager();
        boolean permission = (PackageManager.PERMISSION_GRANTED ==
                pm.checkPermission(Manifest.permission.CALL_PHONE, packageName));
        if (permission) {
            try {
                // ACTION_CALL dials without further confirmation; any exception, for example when
                // no app can handle the intent, is only printed.
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:010-12345678"));
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void requestVerifyCode() {
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            ToastUtil.show(activity, R.drawable.tips_warning, R.string.global_no_internet);
            return;
        }
        // The phone number is not checked on the device; the server's response code decides
        // whether a code is sent.
        phoneNumber = phoneEditText.getText().toString().trim();
        //显示加载进度条
        showLoading("正在获取验证码...");
        // Each request gets a new RequestConfig, built from a random long turned into a string.
        RequestConfig requestConfig = MyApplication.getAppInfo(String.valueOf(new Random().nextLong()));
        final VerifyCodeRequest verifyCodeRequest = new VerifyCodeRequest(requestConfig, phoneNumber, isResetPassword);
        // The screen's tag is attached to the call, and canceled calls are then ignored in
        // onFailure.
        HttpClient.post(verifyCodeRequest.postVerifyCode(), tag, new HttpCallback() {
            @Override
            public void onFailure(Call call, Exception e) {
                // A canceled call changes nothing on screen; any other failure hides the loading
                // indicator and shows the generic register error.
                if (!call.isCanceled()) {
                    hideLoading();
                    ToastUtil.show(activity, R.drawable.tips_error, R.string.register_error);
                }
            }

            @Override
            public void onSuccess(String response) {
                // If the response parses to null, only the loading indicator is hidden and no
                // message is shown.
                JSONObject json = verifyCodeRequest.parseResponse(response);
                hideLoading();
                if (json != null) {
                    String code = json.optString("code");
                    String msg = json.optString("msg");
                    // On "200" the phone field is disabled, so the number submitted later is the
                    // one the code went to; "4" means the number is already registered, and any
                    // other code shows the server's own message.
                    if ("200".equals(code)) {
                        verifyButton.setText("验证码已发送");
                        phoneEditText.setEnabled(false);
                        codeSent = true;
                        ToastUtil.show(activity, R.drawable.tips_success, "发送成功，请查收短信！", 3000);
                    } else if ("4".equals(code)) {
                        ToastUtil.show(activity, R.drawable.tips_warning, "该手机号码已注册，请登录！", 3000);
                    } else {
                        ToastUtil.show(activity, R.drawable.tips_error, msg);
                    }
                }
            }
        });
    }

    /**
     * 注册提交
     */
    private void submitRegister() {
        phoneNumber = phoneEditText.getText().toString().trim();
        password = passwordEditText.getText().toString().trim();
        // Limits are inclusive after trimming: a 5-character password such as "abc12" fails the
        // first check, a 16-character one fails the second, and lengths 6 to 15 go on to the
        // character check below.
        if (password.length() < 6) {
            passwordEditText.requestFocus();
            ToastUtil.show(activity, R.drawable.tips_error, "密码太短，不能少于6位数!");
            return;
        }
        if (password.length() > 15) {
            passwordEditText.requestFocus();
            ToastUtil.show(activity, R.drawable.tips_error, "密码太长，不能多于15位数!");
            return;
        }

        if (!StringUtils.isValidPassword(password)) {
            ToastUtil.show(activity, R.drawable.tips_error, "密码应由6～15位数字或字母组成!");
            return;
        }
        // The verification code is not checked locally; an empty code is sent as it is.
        String verifyCode = verifyEditText.getText().toString().trim();
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            ToastUtil.show(activity, R.drawable.tips_error, R.string.global_no_internet);
        } else {
            final RequestConfig requestConfig = MyApplication.getAppInfo(String.valueOf(new Random().nextLong()));
            // Device information is set on the config before either request, so both the reset and
            // the register call carry it.
            requestConfig.appInfo = AppUtil.getDeviceInfo(activity);
            if (isResetPassword) {
                showLoading("正在重置密码...");
                final SetPasswordRequest setPasswordRequest = new SetPasswordRequest(requestConfig, phoneNumber, verifyCode, password);
                HttpClient.post(setPasswordRequest.getUrl(), setPasswordRequest.buildParams(), tag, new HttpCallback() {
                    @Override
                    public void onFailure(Call call, Exception e) {
                        if (!call.isCanceled()) {
                            hideLoading();
                            ToastUtil.show(activity, R.drawable.tips_error, R.string.login_error);
                        }
                    }

                    @Override
                    public void onSuccess(String response) {
                        JSONObject json = setPasswordRequest.parseResponse(response);
                        hideLoading();
                        if (json != null) {
                            String code = json.optString("code");
                            if ("200".equals(code)) {
                                ToastUtil.show(activity, R.drawable.tips_success, "重置密码成功");
                                // Message 110 reaches finishWithResult after 2000 ms, so the
                                // success toast stays visible first; nothing is stored locally on
                                // this path.
                                handler.sendEmptyMessageDelayed(110, 2000);
                            } else {
                                String msg = json.optString("msg");
                                ToastUtil.show(activity, R.drawable.tips_error, msg);
                            }
                        } else {
                            ToastUtil.show(activity, R.drawable.tips_error, "重置密码失败");
                        }
                    }
                });
            } else {
                showLoading("正在注册...");
                final RegisterRequest registerRequest = new RegisterRequest(requestConfig, phoneNumber, verifyCode, password);
                HttpClient.post(registerRequest.getUrl(), registerRequest.buildParams(), tag, new HttpCallback() {
                    @Override
                    public void onFailure(Call call, Exception e) {
                        if (!call.isCanceled()) {
                            hideLoading();
                            ToastUtil.show(activity, R.drawable.tips_error, R.string.register_error);
                        }
                    }

                    @Override
                    public void onSuccess(String response) {
                        JSONObject json = registerRequest.parseResponse(response);
                        hideLoading();
                        if (json != null) {
                            String code = json.optString("code");
                            if ("200".equals(code)) {
                                // On success the app is marked initialized and the account is
                                // built from the server's uid and sid; optString yields an empty
                                // string for either if it is missing.
                                MyApplication.initialized = true;
                                UserInfo userInfo = new UserInfo();
                                // The password is stored encrypted by CryptoUtil, with the device
                                // id passed as the key argument; the plain text stays only in the
                                // password field of this activity.
                                userInfo.setPassword(CryptoUtil.encrypt(DeviceUtil.getDeviceId(activity), password));
                                userInfo.setUid(json.optString("uid"));
                                userInfo.setUsername(phoneNumber);
                                userInfo.setSid(json.optString("sid"));
                                UserDao.saveUser(userInfo);
                                CloudPushService pushService = PushServiceFactory.getCloudPushService();
                                // Push binding is skipped when the push service instance is null.
                                if (pushService != null && phoneNumber != null) {
                                    pushService.bindAccount(phoneNumber, null);
                                    pushService.bindPhoneNumber(phoneNumber, null);
                                }
                                // The same uid, sid and username are also written to preferences,
                                // together with the "needAutoGetUserBook" flag set to true.
                                PreferenceHelper.getInstance().put("uid", userInfo.getUid());
                                PreferenceHelper.getInstance().put("sid", userInfo.getSid());
                                PreferenceHelper.getInstance().put("username", userInfo.getUsername());
                                PreferenceHelper.getInstance().put("needAutoGetUserBook", Boolean.valueOf(true));
                                Intent data = new Intent();
                                // The result is set now, but the screen closes 1000 ms later
                                // through MSG_FINISH.
                                setResult(RESULT_OK, data);
                                //注册成功后延时关闭界面
                                handler.sendEmptyMessageDelayed(MSG_FINISH, 1000);
                            } else {
                                String msg = json.optString("msg");
                                ToastUtil.show(activity, R.drawable.tips_error, msg);
                            }
                        } else {
                            ToastUtil.show(activity, R.drawable.tips_error, R.string.register_error);
                        }
                    }
                });
            }
        }
    }

    /**
     * Used by the reset path through message 110; it sets the same RESULT_OK as registration and
     * then goes back.
     */
    private void finishWithResult() {
        Intent data = new Intent();
        setResult(RESULT_OK, data);
        onBackPressed();
    }


    @Override
    protected void initArgs(Bundle savedInstanceState) {
    }

    @Override
    protected void initWindow() {
        // The layout must be set here, before initListener looks up its views by id.
        setContentView(R.layout.register_activity_layout);
    }

    @Override
    protected void initView() {
        // Both extras default to false, so a plain launch opens the registration flow.
        Intent intent = getIntent();
        isFromLogin = intent.getBooleanExtra("isFromLogin", false);
        isResetPassword = intent.getBooleanExtra("isResetPassword", false);
    }

    @Override
    protected void initListener() {
        // Despite its name this method only looks up the views; the listeners are attached in
        // initPresenter.
        leftButton = (ImageView) findViewById(R.id.head_left);
        rightButton = (ImageView) findViewById(R.id.head_right);
        titleText = (TextView) findViewById(R.id.head_title);
        phoneEditText = (EditText) findViewById(R.id.phoneEditText);
        passwordEditText = (EditText) findViewById(R.id.passwordEditText);
        verifyEditText = (EditText) findViewById(R.id.verifyEditText);
        registerButton = (Button) findViewById(R.id.register_btn);
        verifyButton = (Button) findViewById(R.id.verifyButton);
        agreeText = (TextView) findViewById(R.id.agreeText);
        helpText = (TextView) findViewById(R.id.helpText);
        loginText = (TextView) findViewById(R.id.loginText);
    }

    @Override
    protected void initData() {
        // The right header button shows the login image, and the title changes to the reset text
        // in reset mode.
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setImageResource(R.drawable.title_btn_login);
        phoneEditText.setText("");
        titleText.setText(R.string.register);
        if(isResetPassword)
            titleText.setText("重置密码");
        phoneEditText.setFocusable(true);
        phoneEditText.setFocusableInTouchMode(true);
        phoneEditText.requestFocus();
        // The keyboard is shown 200 ms later through the handler rather than now; onPause cancels
        // this message if the screen leaves first.
        handler.sendEmptyMessageDelayed(MSG_SHOW_KEYBOARD, 200);
    }

    @Override
    protected void initPresenter() {
        // Every click goes to this activity's onClick, and the Done key in the code field goes to
        // onEditorAction.
        registerButton.setOnClickListener(this);
        verifyButton.setOnClickListener(this);
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        agreeText.setOnClickListener(this);
        helpText.setOnClickListener(this);
        loginText.setOnClickListener(this);
        verifyEditText.setOnEditorActionListener(this);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Either the keyboard's Done action or an Enter key event submits the form; returning true
        // consumes it, and any other action returns false for default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE // 完成按钮
                || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) { // 回车
            hideKeyboard();
            submitRegister();
            return true;
        }
        return false;
    }

    /**
     * 动态申请尚未授予的权限
     */
    private void requestRequiredPermissions(String... permissions) {
        // Only permissions not yet granted are requested, under request code 0, the code
        // onRequestPermissionsResult checks for.
        if (permissions == null) {
            return;
        }
        List<String> deniedPermissions = getDeniedPermissions(permissions);
        if (deniedPermissions != null && deniedPermissions.size() > 0) {
            ActivityCompat.requestPermissions(activity, deniedPermissions.toArray(new String[deniedPermissions.size()]), 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The result of allGranted is not used; the call is retried only when the first permission
        // is CALL_PHONE and it was granted.
        if (requestCode == 0) {
            allGranted(grantResults);
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && permissions.length > 0 && Manifest.permission.CALL_PHONE.equals(permissions[0])) {
                callCustomerService();
            }
        }
    }

    /**
     * 注册界面handler
     */
    private static class RegisterHandler extends Handler {

        /**
         * A weak reference keeps delayed messages from holding the activity alive; it reads null
         * once the activity has been collected.
         */
        private final WeakReference<RegisterActivity> activityRef;

        public RegisterHandler(RegisterActivity activity) {
            this.activityRef = new WeakReference<RegisterActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Every message is printed to standard output before it is handled.
            System.out.println(msg);
            if (activityRef.get() == null) {
                return;
            }
            switch (msg.what) {
                case MSG_FINISH:
                    activityRef.get().onBackPressed();
                    break;
                case MSG_SHOW_KEYBOARD:
                    activityRef.get().showKeyboard();
                    break;
                // Message 110, posted after a successful password reset, sets the result and
                // closes the screen.
                case 110:
                    activityRef.get().finishWithResult();
                    break;
                default:
                    break;
            }
        }
    }
}
