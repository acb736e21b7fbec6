/*
 * Drives the registration, password-reset and login screens under Robolectric against a local
 * BackendServer, typing into fields, clicking buttons and then reading the toasts, dialogs,
 * started intents and stored user that result. Each test starts the server, writes its base URL to
 * the "server_url" preference and clears MyApplication.initialized before running, and stops the
 * server afterwards. Server answers arrive on the main looper, so clickForToast and the
 * registration wait loop repeatedly idle the looper and sleep briefly until the expected effect
 * shows. requestCode chains a code request with a query for the code the server sent.
 */
package com.brimera.MicroClassPhone.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.base.PreferenceHelper;
import com.brimera.MicroClassPhone.R;
import com.brimera.MicroClassPhone.database.UserDao;
import com.brimera.MicroClassPhone.database.UserInfo;
import com.brimera.MicroClassPhone.main.MyApplication;
import com.brimera.MicroClassPhone.main.ui.WebViewActivity;
import com.util.DeviceUtil;
import com.util.crypto.CryptoUtil;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import stub.AccountApi;
import stub.BackendServer;

/**
 * Register, reset password and log in, from their screens started as the app starts them,
 * against the back-end stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * JUnit creates a new test instance for each test method, so each test gets its own server.
     */
    private final BackendServer server = new BackendServer();
    /**
     * Kept so tests can compare loaded URLs against it and point other preferences at the same
     * server.
     */
    private String baseUrl;

    @Before
    public void setUp() throws Exception {
        // start() returns the base URL, and the screens reach the server only through the
        // preference set from it.
        baseUrl = server.start();
        PreferenceHelper.getInstance().putString("server_url", baseUrl);
        // Registration waits for this flag to turn true, and failure cases assert it stays false,
        // so every test must start with it cleared.
        MyApplication.initialized = false;
    }

    @After
    public void tearDown() {
        // Stops the server started in setUp so the next test begins with a fresh one.
        server.stop();
    }

    /**
     * Builds the screen with the extras the login screen passes. isResetPassword picks between
     * register mode and reset mode, which the reset test checks by its header title. setup() runs
     * the activity through create, start and resume.
     */
    private static RegisterActivity openRegister(boolean reset) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class);
        intent.putExtra("isFromLogin", true);
        intent.putExtra("isResetPassword", reset);
        return Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Clicks the view and returns the text of the next toast, waiting for the server if need be. */
    static String clickForToast(Activity activity, int id) throws InterruptedException {
        // The toast count is recorded before the click so the loop can tell a new toast from an
        // earlier one.
        int shown = ShadowToast.shownToastCount();
        activity.findViewById(id).performClick();
        // Allows at most 400 rounds of idle plus a 10 ms sleep, roughly 4 s. If no new toast
        // appears, the text read below belongs to an older toast, if there is one.
        for (int i = 0; i < 400 && ShadowToast.shownToastCount() == shown; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The toast uses a custom view, so its text is read from the tips_msg TextView inside it.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tips_msg)).getText().toString();
    }

    /**
     * The success toast is asserted first, so the server has handled the request before it is
     * asked for the code.
     */
    private String requestCode(RegisterActivity activity, String mobile) throws InterruptedException {
        type(activity, R.id.phoneEditText, mobile);
        assertEquals("发送成功，请查收短信！", clickForToast(activity, R.id.verifyButton));
        // Asks the server for the code it recorded as sent to this number.
        return AccountApi.of(server).sentCode(mobile);
    }

    @Test
    public void registeringWithTheCodeSentSignsTheUserIn() throws Exception {
        RegisterActivity activity = openRegister(false);
        String code = requestCode(activity, "13900000009");
        type(activity, R.id.passwordEditText, "abc12345");
        // Picks a wrong code that can never equal the real one: a sent "000000" gives "111111",
        // and any other code, such as "482913", gives "000000".
        type(activity, R.id.verifyEditText, code.equals("000000") ? "111111" : "000000");
        assertEquals("验证码错误", clickForToast(activity, R.id.register_btn));
        // A rejected code must leave the user signed out.
        assertFalse(MyApplication.initialized);

        type(activity, R.id.verifyEditText, code);
        activity.findViewById(R.id.register_btn).performClick();
        // A successful registration shows no toast to wait for, so the loop polls the sign-in flag
        // instead, with the same 400-round limit.
        for (int i = 0; i < 400 && !MyApplication.initialized; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One more second of looper time lets any delayed finish run before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        UserInfo user = UserDao.findLatestUser();
        // The stored user's uid must match the uid preference written at sign-in.
        assertEquals(PreferenceHelper.getInstance().getString("uid"), user.getUid());
        assertEquals("13900000009", user.getUsername());
        assertEquals("13900000009", PreferenceHelper.getInstance().getString("username"));
        // saved as the login screen reads it back
        assertEquals("abc12345", CryptoUtil.decrypt(DeviceUtil.getDeviceId(activity), user.getPassword()));
    }

    @Test
    public void resettingThePasswordOfARegisteredNumber() throws Exception {
        // Opens the screen in reset mode.
        RegisterActivity activity = openRegister(true);
        assertEquals("重置密码", ((TextView) activity.findViewById(R.id.head_title)).getText().toString());
        type(activity, R.id.verifyEditText, requestCode(activity, "13800000001"));
        type(activity, R.id.passwordEditText, "abc");
        // A 3-character password is refused with a toast, while the 8-character "newpass1" below
        // is accepted.
        assertEquals("密码太短，不能少于6位数!", clickForToast(activity, R.id.register_btn));

        type(activity, R.id.passwordEditText, "newpass1");
        assertEquals("重置密码成功", clickForToast(activity, R.id.register_btn));
        // Two seconds of looper time let the delayed finish after a successful reset run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void theAgreementPageAndTheHotline() throws Exception {
        // Points the agreement page's base preference at the local server so the loaded URL can
        // really be fetched.
        PreferenceHelper.getInstance().putString("wap_service_url", baseUrl);
        RegisterActivity activity = openRegister(false);
        activity.findViewById(R.id.agreeText).performClick();
        // The click's intent is only recorded, so the web screen is built from it by hand.
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());

        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
        assertEquals("服务协议", ((TextView) web.findViewById(R.id.head_title)).getText().toString());
        String url = shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl();
        assertEquals(baseUrl + "/app/agreement.html", url);
        // Fetches the page over HTTP from the local server and checks that its body contains the
        // header title.
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("服务协议"));
        }

        // The help text opens a dialog whose message is compared in full.
        activity.findViewById(R.id.helpText).performClick();
        assertEquals("客服热线：010-12345678",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void loginMeetsTheLicenceVerdictAndTheAppExits() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)).setup().get();
        // With the username empty, the click yields this toast.
        assertEquals("请输入用户名", clickForToast(activity, R.id.login_btn));

        type(activity, R.id.userNameEditText, "13800000001");
        type(activity, R.id.userPswEditText, "abc123");
        // With these credentials, the server's answer leads to this toast, and no user is stored
        // or signed in.
        assertEquals("这是盗版软件，请安装正版软件", clickForToast(activity, R.id.login_btn));
        assertFalse(MyApplication.initialized);
        assertNull(UserDao.findLatestUser());
        // Six seconds of looper time let the delayed process kill run; ShadowProcess records the
        // kill instead of ending the JVM.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
