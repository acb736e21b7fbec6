/*
 * Opens GoodsDetailActivity for goods ids served by the BackendServer and checks each path. A
 * guest is sent to RegisterActivity, a textbook trial downloads through BookDownloadService and
 * opens its reader, and video and home courses open at once. Payment through BCPay stays unpaid
 * until answerPaidForTest(true), and a bought course shares to WeChat and offers feedback or a
 * phone call. setUp starts the server with no user signed in, and tearDown resets the payment
 * answer, the book download queue and the server. await is the wait for all of this: besides
 * pumping the main looper, it creates and feeds any download service the screen started, which is
 * how the trial download proceeds.
 */
package com.brimera.MicroClassPhone.goods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;
import com.base.PreferenceHelper;
import com.brimera.MicroClassPhone.R;
import com.brimera.MicroClassPhone.book.download.BookDownloadService;
import com.brimera.MicroClassPhone.book.download.DownloadQueue;
import com.brimera.MicroClassPhone.book.yuwen.YuWenActivity;
import com.brimera.MicroClassPhone.data.store.Book;
import com.brimera.MicroClassPhone.login.RegisterActivity;
import com.brimera.MicroClassPhone.main.MyApplication;
import com.brimera.MicroClassPhone.tool.home.HomeEductionActivity;
import com.brimera.MicroClassPhone.vod.VODChapterActivity;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXApiStandIn;
import com.util.StorageUtils;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.beecloud.BCPay;
import stub.BackendServer;

/**
 * The course detail, opened as the store opens it (extra "goodsID"), against the stand-in's goods;
 * user 10001 has bought course 101, user 10002 nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class GoodsDetailActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final BackendServer server = new BackendServer();
    private String baseUrl;
    /**
     * Holds the controller for the BookDownloadService a screen started; it is kept across await
     * passes and dropped once the service stops itself.
     */
    private ServiceController<BookDownloadService> service;

    @Before
    public void setUp() throws Exception {
        baseUrl = server.start();
        PreferenceHelper.getInstance().putString("server_url", baseUrl);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each test starts with no user signed in, and signIn switches initialized to true.
        MyApplication.initialized = false;
    }

    @After
    public void tearDown() throws Exception {
        // The payment answer is set back to unpaid so the paid case cannot leak into other tests.
        BCPay.answerPaidForTest(false);
        DownloadQueue.clearAll();
        DownloadQueue.clearQueue();
        server.stop();
    }

    /** Stores the user as registering does. */
    private static void signIn(String uid) {
        PreferenceHelper.getInstance().put("uid", uid);
        MyApplication.initialized = true;
    }

    private GoodsDetailActivity open(String goodsId) throws Exception {
        Intent intent = new Intent(app, GoodsDetailActivity.class).putExtra("goodsID", goodsId);
        GoodsDetailActivity activity = Robolectric.buildActivity(GoodsDetailActivity.class, intent).setup().get();
        // The price text fills once the goods details have loaded, so open returns only after that
        // point.
        await(() -> text(activity, R.id.priceText).length() > 0);
        return activity;
    }

    /** Runs the main looper (and a download service the screen started) until done. */
    private void await(BooleanSupplier done) throws Exception {
        // Runs up to 1000 passes of at least 10 ms each, and the closing assertion fails if done
        // is still false.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            // A service that stopped itself is destroyed and forgotten, so the next started intent
            // builds a new one.
            if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
            // Each pass takes at most one pending startService intent.
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null) {
                if (service == null) {
                    // The intent is run as BookDownloadService whatever its component; the first
                    // intent creates the service, and every intent is delivered through
                    // startCommand with start id 1.
                    service = Robolectric.buildService(BookDownloadService.class, started).create();
                }
                service.startCommand(0, 1);
            }
            // Each pass moves the looper clock 50 ms and sleeps 10 ms of real time, so download
            // threads can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private static String text(GoodsDetailActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String toast() {
        // Toasts here use a custom view, and the message is read from its tips_msg TextView.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tips_msg)).getText().toString();
    }

    private static void clickDialogButton(int which) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(which).performClick();
        // Idling after the click runs whatever the button's listener posted before the test checks
        // the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent nextStarted(GoodsDetailActivity activity) {
        // Pops the next activity started without a result request, or returns null when none is
        // left.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void showsTheCourseAndSendsAGuestToRegister() throws Exception {
        GoodsDetailActivity activity = open("101");
        assertEquals("人教版【三年级语文上册】同步课堂", text(activity, R.id.nameText));
        assertEquals("定价29.90元", text(activity, R.id.priceText));
        assertEquals("未购买", text(activity, R.id.buyStatusText));
        // The description page is loaded from the server's GoodsDesc path for this goods id.
        assertEquals(baseUrl + "/goods/GoodsDesc?gid=101",
                shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());

        // For a guest, both the cover and the WeChat pay button start RegisterActivity for result.
        activity.findViewById(R.id.coverImage).performClick();
        assertEquals(RegisterActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        activity.findViewById(R.id.wxButton).performClick();
        assertEquals(RegisterActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void aTextbookTrialDownloadsAndOpensInItsReader() throws Exception {
        signIn("10002");
        GoodsDetailActivity activity = open("101");
        activity.findViewById(R.id.coverImage).performClick();
        // The trial text starting with "下载中" shows that the download is under way.
        await(() -> text(activity, R.id.tryText).startsWith("下载中"));

        Intent reader = new Intent();
        // Captures the first started activity: fillIn with FILL_IN_COMPONENT copies its component
        // and extras into the empty reader intent, and the loop ends once a component is set.
        await(() -> {
            Intent next = nextStarted(activity);
            if (next != null) {
                reader.fillIn(next, Intent.FILL_IN_COMPONENT);
            }
            return reader.getComponent() != null;
        });
        assertEquals("下载完成", text(activity, R.id.tryText));
        assertEquals(YuWenActivity.class.getName(), reader.getComponent().getClassName());
        Book book = (Book) reader.getSerializableExtra("book");
        assertEquals("8001", book.getBookId());
        assertEquals("y", book.getTrial());
        // The trial book 8001 is unpacked under the image directory, at .8001/xml/unit.xml.
        assertTrue(new File(StorageUtils.getImageDir(), ".8001/xml/unit.xml").isFile());
    }

    @Test
    public void videoAndHomeCoursesOpenDirectly() throws Exception {
        signIn("10002");
        GoodsDetailActivity vod = open("203");
        // No await is needed between the click and nextStarted, because these courses start their
        // screen straight from the click.
        vod.findViewById(R.id.coverImage).performClick();
        Intent intent = nextStarted(vod);
        assertEquals(VODChapterActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("9001", ((Book) intent.getSerializableExtra("book")).getBookId());

        GoodsDetailActivity home = open("103");
        home.findViewById(R.id.coverImage).performClick();
        intent = nextStarted(home);
        assertEquals(HomeEductionActivity.class.getName(), intent.getComponent().getClassName());
        // The home course opens with its book flagged as trial "y".
        assertEquals("y", ((Book) intent.getSerializableExtra("book")).getTrial());
    }

    @Test
    public void payingIsAnsweredUnpaidUnlessPaid() throws Exception {
        signIn("10002");
        GoodsDetailActivity activity = open("102");
        // The toast count is taken before the click so the wait ends on a new toast, not an
        // earlier one.
        int shown = ShadowToast.shownToastCount();
        activity.findViewById(R.id.wxButton).performClick();
        await(() -> ShadowToast.shownToastCount() > shown);
        // With BCPay answering unpaid, this toast appears, the course stays unbought and the
        // Alipay button stays enabled.
        assertEquals("请检查日期时间是否准确", toast());
        assertEquals("未购买", text(activity, R.id.buyStatusText));
        assertTrue(activity.findViewById(R.id.aliPayButton).isEnabled());

        BCPay.answerPaidForTest(true);
        activity.findViewById(R.id.aliPayButton).performClick();
        await(() -> "已购买".equals(text(activity, R.id.buyStatusText)));
        // Once paid, the status reads "已购买" and needAutoGetUserBook is stored as true.
        assertTrue(PreferenceHelper.getInstance().getBoolean("needAutoGetUserBook"));
        activity.findViewById(R.id.coverImage).performClick();
        // A bought course no longer opens from the cover; a toast appears instead.
        assertEquals("请返回到我的课堂打开", toast());
    }

    @Test
    public void aBoughtCourseSharesAndHelps() throws Exception {
        signIn("10001");
        GoodsDetailActivity activity = open("101");
        assertEquals("已购买", text(activity, R.id.buyStatusText));

        // Clearing the recorded messages puts this share at index 0.
        WXApiStandIn.sent.clear();
        activity.findViewById(R.id.head_right).performClick();
        // The positive button of the share dialog sends to the WeChat timeline scene.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        SendMessageToWX.Req share = (SendMessageToWX.Req) WXApiStandIn.sent.get(0);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, share.scene);
        assertEquals("http://www.learning.example", share.message.mediaObject.webpageUrl);

        // FeedbackAPI.opened is a static count, so it is compared against its value before the
        // click.
        int opened = FeedbackAPI.opened;
        activity.findViewById(R.id.helpText).performClick();
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(opened + 1, FeedbackAPI.opened);
        // With CALL_PHONE granted, the positive help button places a call.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        activity.findViewById(R.id.helpText).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent call = nextStarted(activity);
        // Other activities may be started before the call, so they are skipped until an
        // ACTION_CALL intent appears.
        while (call != null && !Intent.ACTION_CALL.equals(call.getAction())) {
            call = nextStarted(activity);
        }
        assertEquals("tel:010-55501234", call.getDataString());
    }
}
