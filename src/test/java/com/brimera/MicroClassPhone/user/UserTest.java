package com.brimera.MicroClassPhone.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.base.PreferenceHelper;
import com.brimera.MicroClassPhone.R;
import com.brimera.MicroClassPhone.database.UserDao;
import com.brimera.MicroClassPhone.database.UserInfo;
import com.brimera.MicroClassPhone.main.MyApplication;
import com.tencent.bugly.beta.Beta;
import com.util.BitmapUtils;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.AccountApi;
import stub.BackendServer;

/**
 * The signed-in user's screens: nickname and avatar after registering, the user centre and the
 * purchase history, against the back-end stand-in. Each test signs the user in as registering
 * does (USER row, uid/sid/username preferences, MyApplication.initialized).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final BackendServer server = new BackendServer();
    private String baseUrl;

    @Before
    public void setUp() throws Exception {
        baseUrl = server.start();
        PreferenceHelper.getInstance().putString("server_url", baseUrl);
        PreferenceHelper.getInstance().putString("img_avatar_url", baseUrl);
        PreferenceHelper.getInstance().putString("img_facehost_url", baseUrl);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void signIn(String uid, String mobile) {
        UserInfo user = new UserInfo();
        user.setUid(uid);
        user.setUsername(mobile);
        user.setSid("sid-" + uid);
        UserDao.saveUser(user);
        PreferenceHelper.getInstance().put("uid", uid);
        PreferenceHelper.getInstance().put("sid", user.getSid());
        PreferenceHelper.getInstance().put("username", mobile);
        MyApplication.initialized = true;
    }

    private static <T extends Activity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen)).setup().get();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static String latestToast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tips_msg)).getText().toString();
    }

    /** Waits for the next toast after running the action and returns its text. */
    private static String toastAfter(Runnable action) throws InterruptedException {
        int shown = ShadowToast.shownToastCount();
        action.run();
        await(() -> ShadowToast.shownToastCount() > shown);
        return latestToast();
    }

    private static void clickDialogButton(int which) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Taps the avatar, picks "相册", answers the gallery with a picture, crops it and hands the
     * crop back, as the screens chain it; returns the text of the toast that follows.
     */
    private String changeAvatar(Activity screen) throws Exception {
        ShadowActivity shadow = shadowOf(screen);
        screen.findViewById(R.id.avatarImageView).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

        File picture = tmp.newFile("picture.png");
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        BitmapUtils.saveBitmap(bitmap, picture.getPath(), 100);
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        cropper.findViewById(R.id.head_right).performClick();
        assertTrue(cropper.isFinishing());
        Intent cropped = shadowOf(cropper).getResultIntent();
        return toastAfter(() -> shadow.receiveResult(crop.intent, Activity.RESULT_OK, cropped));
    }

    @Test
    public void nicknameAndAvatarAfterRegistering() throws Exception {
        signIn("10001", "13800000001");
        UserNickAvatarActivity activity = open(UserNickAvatarActivity.class);

        assertEquals("头像上传成功", changeAvatar(activity));
        Bitmap uploaded = BitmapUtils.decodeFile(AccountApi.of(server).avatar("13800000001").getPath(), 0);
        assertEquals(uploaded.getWidth(), uploaded.getHeight());

        EditText nick = activity.findViewById(R.id.nickNameEditText);
        nick.setText("明");
        assertEquals("昵称太短！", toastAfter(() -> activity.findViewById(R.id.confirmButton).performClick()));
        nick.setText("小明明");
        assertEquals("设置成功", toastAfter(() -> activity.findViewById(R.id.confirmButton).performClick()));
        assertEquals("小明明", AccountApi.of(server).nickname("13800000001"));
        assertEquals("小明明", PreferenceHelper.getInstance().getString("nickname"));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void userCentreShowsAndChangesTheProfileThenLogsOut() throws Exception {
        signIn("10002", "13800000002");
        PreferenceHelper.getInstance().putString("nickname", "小红");
        UserCenterActivity activity = open(UserCenterActivity.class);
        assertEquals("小红", ((TextView) activity.findViewById(R.id.nickNameText)).getText().toString());
        assertEquals("13800000002", ((TextView) activity.findViewById(R.id.mobileText)).getText().toString());

        activity.findViewById(R.id.nickNameText).performClick();
        ((EditText) shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getView()).setText("红红");
        assertEquals("设置昵称成功", toastAfter(() -> clickDialogButton(DialogInterface.BUTTON_POSITIVE)));
        assertEquals("红红", AccountApi.of(server).nickname("13800000002"));

        assertEquals("设置头像成功", changeAvatar(activity));
        assertNotNull(AccountApi.of(server).avatar("13800000002"));

        int checks = Beta.checks;
        activity.findViewById(R.id.updateView).performClick();
        assertEquals(checks + 1, Beta.checks);

        activity.findViewById(R.id.aboutView).performClick();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        assertTrue(((TextView) about.findViewById(R.id.tv_version)).getText().toString().startsWith("当前版本："));

        activity.findViewById(R.id.exitView).performClick();
        assertEquals("注销成功", latestToast());
        assertFalse(MyApplication.initialized);
        assertNull(UserDao.findLatestUser());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void purchaseHistoryListsTheUsersCoursesOrSaysThereAreNone() throws Exception {
        signIn("10001", "13800000001");
        UserCouseHistoryActivity activity = open(UserCouseHistoryActivity.class);
        ListView list = activity.findViewById(R.id.listView);
        await(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("人教版三年级语文上册同步课堂", ((TextView) row.findViewById(R.id.goodsNameTextView)).getText().toString());

        signIn("10002", "13800000002");
        assertEquals("没有查到购买记录！", toastAfter(() -> open(UserCouseHistoryActivity.class)));
    }
}
