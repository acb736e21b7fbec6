/*
 * Handles sign-in: it prefills the fields from the latest saved user, checks the input in
 * attemptLogin, posts the credentials through HttpClient in doLogin and, on a "200" code, saves
 * the user to UserDao and PreferenceHelper, binds the push account and closes the page after a
 * delay. Delayed work (closing, exiting the app, showing the keyboard) goes through a
 * weak-reference Handler whose queue is cleared in onPause and onDestroy. Registration, password
 * reset and profile completion are started for result and handled in onActivityResult by request
 * code. The help dialog's call option asks for CALL_PHONE first and retries the call from
 * onRequestPermissionsResult once it is granted.
 */
package com.brimera.MicroClassPhone.login;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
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

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;
import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.brimera.MicroClassPhone.R;
import com.brimera.MicroClassPhone.database.UserDao;
import com.brimera.MicroClassPhone.database.UserInfo;
import com.brimera.MicroClassPhone.login.request.LoginRequest;
import com.brimera.MicroClassPhone.main.MyApplication;
import com.brimera.MicroClassPhone.user.UserNickAvatarActivity;
import com.base.BaseActivity;
import com.base.PreferenceHelper;
import com.net.http.HttpClient;
import com.net.http.RequestConfig;
import com.net.http.HttpCallback;
import com.util.ActivityUtil;
import com.util.AppExitHelper;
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

/**
 * 登录页
 */

public class LoginActivity extends BaseActivity implements TextView.OnEditorActionListener {


	/**
	 * 注册页面请求码
	 */
	private static final int REGISTER_REQUEST = 100;
	/**
	 * 完善用户信息 请求码
	 */
	private static final int NICK_AVATAR_REQUEST = 103;
	/**
	 * 重置页面成功  请求码
	 */
	public static final int RESET_PASSWORD_REQUEST = 105;

	/**
	 * Message code handled by LoginHandler; sent 1000 ms after a successful login to close the
	 * page through onBackPressed.
	 */
	private static final int MSG_FINISH = 200;
	/**
	 * 退出APP
	 */
	private static final int MSG_RESTART_APP = 2;
	/**
	 * Posted 200 ms after initPresenter focuses the user name field, so the soft keyboard is
	 * requested after focus is set.
	 */
	private static final int MSG_SHOW_KEYBOARD = 301;

	private ImageView headLeftImage;
	private TextView titleText;
	private ImageView headRightImage;
	private EditText userNameEdit;
	private EditText passwordEdit;
	private Button loginButton;
	private TextView helpText;
	private TextView registerText;

	/**
	 * Trimmed values captured by attemptLogin; doLogin and its callback read these fields rather
	 * than the edit texts, so they hold exactly what was submitted.
	 */
	private String userName;
	private String password;


	/**
	 * 使用静态内部类来解决内存泄露问题
	 *
	 */
	private static class LoginHandler extends Handler {

		/**
		 * The weak reference lets the activity be collected while messages are still queued;
		 * handleMessage drops any message once get() returns null.
		 */
		private final WeakReference<LoginActivity> activityRef;

		public LoginHandler(LoginActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			System.out.println(msg);
			if (activityRef.get() == null) {
				return;
			}

			switch (msg.what) {
				case MSG_FINISH:
					activityRef.get().onBackPressed();
					break;
				case MSG_RESTART_APP:
					MyApplication.exitApp();
					break;
				case MSG_SHOW_KEYBOARD:
					activityRef.get().showKeyboard();
					break;
			}
		}
	}
	/**
	 * One handler serves all delayed messages; its queue is emptied in onPause and onDestroy, so a
	 * pending finish, exit or keyboard message is lost if the page pauses first.
	 */
	private final Handler handler = new LoginHandler(this);

	private String[] requiredPermissions = new String[]{Manifest.permission.CALL_PHONE};

	/**
	 * Set when a call was attempted before CALL_PHONE was granted; onRequestPermissionsResult
	 * clears it and retries the call once.
	 */
	private boolean pendingCustomerCall;

	private void requestPermissionsIfNeeded(String[] permissions) {
		if (permissions == null) {
			return;
		}

		// getDeniedPermissions comes from the base class; only the denied subset is requested,
		// under request code 0, which onRequestPermissionsResult matches.
		List<String> denied = getDeniedPermissions(permissions);
		if (denied != null && denied.size() > 0) {
			ActivityCompat.requestPermissions(activity, denied.toArray(new String[denied.size()]), 0);
		}
	}

	/**
	 * The permission request is asynchronous, so the check that follows it still sees the old
	 * grant state on first use; in that case the call is deferred through pendingCustomerCall
	 * instead of started.
	 */
	private void callCustomerService() {
		requestPermissionsIfNeeded(requiredPermissions);


		String packgeName = ScreenUtil.getPackageName(activity);


		final PackageManager pm = getPackageManager();

		// The grant state is read for this package through PackageManager, since ACTION_CALL needs
		// CALL_PHONE.
		if (pm.checkPermission(Manifest.permission.CALL_PHONE, packgeName) == PackageManager.PERMISSION_GRANTED) {
			Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:010-12345678"));
			startActivity(intent);
		} else {
			pendingCustomerCall = true;
		}
	}


	public void showHelpDialog() {
		// Tablets go straight to the feedback screen; phones get a dialog offering a call to
		// customer service or a password reset.
		if (ScreenUtil.isTablet(activity)) {
			FeedbackAPI.openFeedbackActivity();
		} else {
			// Returns early so no dialog is built on an activity that is already destroyed.
			if (ActivityUtil.isDestroyed(this)) {
				return;
			}

			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
			dialogBuilder.setTitle("温馨提示");
			dialogBuilder.setMessage("登录遇到问题，您可以");
			dialogBuilder.setPositiveButton("联系客服", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();

					callCustomerService();
				}
			});

			dialogBuilder.setNegativeButton("重置密码", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					openResetPassword();
				}
			});

			AlertDialog dialog = dialogBuilder.create();
			dialog.show();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.login_btn:// 登录按钮
				hideKeyboard();
				attemptLogin();
				break;

			case R.id.head_left:
				hideKeyboard();
				onBackPressed();
				break;

			case R.id.registerText: // 新用户注册
			case R.id.head_right: // 主动去注册
				openRegister();
				break;
			case R.id.helpText:
				showHelpDialog();
				break;
			default:
				break;
		}
		// The base class handling runs after the local switch for every click, including the ones
		// handled above.
		super.onClick(v);
	}

	/**
	 * 重置密码
	 */
	private void openResetPassword() {
		Intent intent = new Intent(activity, RegisterActivity.class);
		Bundle bundle = new Bundle();
		// Register and reset both open RegisterActivity; the isResetPassword flag selects the mode
		// and the request code selects how onActivityResult reacts.
		bundle.putBoolean("isFromLogin", true); // 都是从登录页面过来的
		bundle.putBoolean("isResetPassword", true);// 重置密码
		intent.putExtras(bundle);
		startActivityForResult(intent, RESET_PASSWORD_REQUEST);
	}

	/**
	 * 注册账号
	 *
	 */
	private void openRegister() {
		Intent intent = new Intent(activity, RegisterActivity.class);
		Bundle bundle = new Bundle();
		bundle.putBoolean("isFromLogin", true); // 都是从登录页面过来的
		// 正常注册
		bundle.putBoolean("isResetPassword", false);
		intent.putExtras(bundle);
		startActivityForResult(intent, REGISTER_REQUEST);
	}

	private void openNickAvatar() {
		Intent intent = new Intent(activity, UserNickAvatarActivity.class);
		startActivityForResult(intent, NICK_AVATAR_REQUEST);
	}


	/**
	 * 登录验证
	 *
	 */
	private void attemptLogin() {
		// 获取用户名
		userName = userNameEdit.getText().toString().trim();
		// 获取密码
		password = passwordEdit.getText().toString().trim();

		// 验证用户名
		if (StringUtils.isEmpty(userName)) {
			// Each check shows a toast and returns, so an empty user name, an empty password or no
			// network never reaches doLogin; the user name is checked first, so with both empty
			// only its message appears.
			ToastUtil.show(activity, R.drawable.tips_error,
					R.string.please_input_username);
			return;
		}

		// 验证密码
		if (StringUtils.isEmpty(password)) {
			ToastUtil.show(activity, R.drawable.tips_error,
					R.string.please_input_psw);
			return;
		}

		if (!NetworkUtils.isNetworkAvailable(activity)) {
			ToastUtil.show(activity, R.drawable.tips_error, "请连接网络");
			return;
		}

		// 做登录请求
		doLogin();
	}

	/**
	 * 隐藏键盘
	 */
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (null != imm) {
			// Uses the user name field's window token; the flag 0 passes no extra options.
			imm.hideSoftInputFromWindow(this.userNameEdit.getWindowToken(), 0);
		}
	}


	private void showKeyboard() {
		InputMethodManager imm = (InputMethodManager) userNameEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// SHOW_FORCED requests the keyboard although focus was set from code in initPresenter
		// rather than by a tap.
		imm.showSoftInput(userNameEdit, InputMethodManager.SHOW_FORCED);
	}

	@Override
	protected void initArgs(Bundle bundle) {

	}

	@Override
	protected void initWindow() {
		setContentView(R.layout.login_activity_layout);
	}

	@Override
	protected void initView() {

	}

	@Override
	protected void initListener() {
		// Only binds views; initPresenter and initData use these fields, so they must run after
		// this method.
		headLeftImage = (ImageView) findViewById(R.id.head_left);
		titleText = (TextView) findViewById(R.id.head_title);
		headRightImage = (ImageView) findViewById(R.id.head_right);
		helpText = (TextView) findViewById(R.id.helpText);
		loginButton = (Button) findViewById(R.id.login_btn);
		userNameEdit = (EditText) findViewById(R.id.userNameEditText);
		passwordEdit = (EditText) findViewById(R.id.userPswEditText);
		registerText = (TextView) findViewById(R.id.registerText);
	}

	@Override
	protected void initPresenter() {
		titleText.setText(R.string.login);
		headRightImage.setVisibility(View.VISIBLE);
		headRightImage.setImageResource(R.drawable.title_btn_register);

		// Prefills from the most recently saved user; doLogin stored the password encrypted with
		// the device id, so the same key decrypts it here.
		UserInfo userInfo = UserDao.findLatestUser();
		if (userInfo != null) {
			try {
				userInfo.setPassword(CryptoUtil.decrypt(DeviceUtil.getDeviceId(activity), userInfo.getPassword()));
			} catch (Exception e) {
				// If decryption throws, the password field is filled with an empty string and only
				// the user name is restored.
				userInfo.setPassword("");
				e.printStackTrace();
			}
			userNameEdit.setText(userInfo.getUsername());
			passwordEdit.setText(userInfo.getPassword());
		} else {
			userNameEdit.setText("");
		}

		userNameEdit.setFocusable(true);
		userNameEdit.setFocusableInTouchMode(true);
		userNameEdit.requestFocus();

		handler.sendEmptyMessageDelayed(MSG_SHOW_KEYBOARD, 200);
	}

	@Override
	protected void initData() {
		// All clicks route through onClick by view id, and done or enter in the password field
		// triggers login through onEditorAction.
		loginButton.setOnClickListener(this);
		headLeftImage.setOnClickListener(this);
		headRightImage.setOnClickListener(this);
		helpText.setOnClickListener(this);
		registerText.setOnClickListener(this);
		passwordEdit.setOnEditorActionListener(this);
	}


	private void doLogin() {

		if (!NetworkUtils.isNetworkAvailable(activity)) {
			ToastUtil.show(activity, R.drawable.tips_warning,
					R.string.global_no_internet);
			return;
		}

		showLoading("正在登录中...");
		// 获取APP配置信息
		RequestConfig config = MyApplication.getAppInfo(String
				.valueOf(new Random().nextLong()));
		// The device id is set on the config before LoginRequest is built from it together with
		// the submitted user name and password.
		config.deviceId = DeviceUtil.getDeviceId(getApplicationContext());

		final LoginRequest loginRequest = new LoginRequest(config, userName,
				password);
		// tag ties the call to this activity; the callback works on the activity fields directly.
		HttpClient.execute(loginRequest.postLogin(), tag,
				new HttpCallback() {

					@Override
					public void onSuccess(String t) {
						ContentValues map = loginRequest.parseResponse(t);

						hideLoading();

						// A null or empty parse result counts as an unreadable response and shows
						// login_error_cv; otherwise the server's code string chooses the branch.
						if (map != null && map.size() > 0) {

							String code = (String) map.get("code");
							switch (code) {
								case "200":// 1.登陆成功

									ToastUtil.show(activity, R.drawable.tips_smile, R.string.login_success);

									MyApplication.initialized = true;

									UserInfo userInfo = new UserInfo();
									userInfo.setUid((String) map.get("uid"));
									userInfo.setUsername(userName);
									// The password is saved encrypted with the device id as key,
									// matching the decryption in initPresenter.
									userInfo.setPassword(CryptoUtil.encrypt(DeviceUtil.getDeviceId(activity), password));
									userInfo.setSid((String) map.get("sid"));
									userInfo.setNickname((String) map.get("nickname"));

									UserDao.saveUser(userInfo);

									CloudPushService service = PushServiceFactory.getCloudPushService();
									// The push account and the phone number are both bound to the
									// user name.
									if (service != null && userName != null) {
										service.bindAccount(userName, null);
										service.bindPhoneNumber(userName, null);
									}

									PreferenceHelper.getInstance().put("uid", userInfo.getUid());
									PreferenceHelper.getInstance().put("username", userInfo.getUsername());
									PreferenceHelper.getInstance().put("sid", userInfo.getSid());
									PreferenceHelper.getInstance().put("nickname", userInfo.getNickname());
									PreferenceHelper.getInstance().put("needAutoGetUserBook", Boolean.valueOf(true));

									// finish login
									handler.sendEmptyMessageDelayed(MSG_FINISH, 1000);
									break;

								case "1":// 检测到是盗版，延时退出APP
									ToastUtil.show(activity, R.drawable.tips_error, "这是盗版软件，请安装正版软件", 3000);
									// The toast stays 3000 ms and the app exits at 6000 ms through
									// MSG_RESTART_APP, which calls MyApplication.exitApp.
									handler.sendEmptyMessageDelayed(MSG_RESTART_APP, 6000);
									break;

								default:
									// Any other code shows the server's msg for 5000 ms and leaves
									// the user on the page to try again.
									ToastUtil.show(activity, R.drawable.tips_error, (String) map.get("msg"), 5000);
									break;
							}
						} else {
							ToastUtil.show(activity, R.drawable.tips_error,
									R.string.login_error_cv);
						}

					}

					@Override
					public void onFailure(Call error, Exception exception) {
						// A cancelled call neither hides the loading view nor shows an error; only
						// real failures do both.
						if (!error.isCanceled()) {
							hideLoading();
							ToastUtil.show(activity, R.drawable.tips_error,
									R.string.login_error);
						}
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// After a successful registration the page closes and the profile screen opens under
		// NICK_AVATAR_REQUEST; a successful return from it closes the page again.
		if (requestCode == REGISTER_REQUEST) { // 跳转注册页面结果码
			if (resultCode == Activity.RESULT_OK) {// 注册成功
				ToastUtil.show(activity, R.drawable.tips_success, "注册成功");
				onBackPressed();
				openNickAvatar();
			}
		} else if (requestCode == NICK_AVATAR_REQUEST) { // 完善用户信息结束后
			if (resultCode == RESULT_OK) {
				onBackPressed();
			}
		} else if (requestCode == RESET_PASSWORD_REQUEST) {//重置后返回
			// A successful reset only prompts a login; the fields keep their current text.
			if (resultCode == RESULT_OK) {
				ToastUtil.show(activity, R.drawable.tips_success, "重置成功，请登录");
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Passing null removes every pending message and callback of this handler.
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		// AppExitHelper.release runs with the application instance each time this page is
		// destroyed.
		AppExitHelper.release(MyApplication.getInstance());
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Fires on the keyboard's done action or a hardware enter; returning true consumes the
		// event, false leaves it to the default handling.
		if (actionId == EditorInfo.IME_ACTION_DONE ||
				(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
			hideKeyboard();
			attemptLogin();
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Code 0 matches requestPermissionsIfNeeded; the permission is checked again directly
		// before retrying, so a denial just drops the pending call.
		if (requestCode == 0) {
			allGranted(grantResults);
			if (pendingCustomerCall) {
				pendingCustomerCall = false;
				if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
					callCustomerService();
				}
			}
		}
	}

}
