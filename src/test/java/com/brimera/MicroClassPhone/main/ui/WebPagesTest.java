/*
 * Builds the web page screens from intents carrying "title" and "url" extras. open checks, for any
 * WebViewActivity subclass, that the header shows the title and that the WebView was asked to load
 * the URL. The share test taps the tool page's header button, confirms the dialog, and reads the
 * last request recorded in WXApiStandIn.sent. It then builds WXEntryActivity from the intent the
 * application started and checks its toast and that it finishes.
 */
package com.brimera.MicroClassPhone.main.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.brimera.MicroClassPhone.R;
import com.brimera.MicroClassPhone.tool.html5.H5Activity;
import com.brimera.MicroClassPhone.user.HelpCenterActivity;
import com.brimera.MicroClassPhone.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXApiStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The web page screens as the app starts them (extras "title" and "url"), the share of the tool
 * page and WeChat's answer on the callback screen.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    /**
     * Generic over WebViewActivity subclasses, so every screen gets the same two checks.
     */
    private static <T extends WebViewActivity> T open(Class<T> screen, String title, String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        assertEquals(title, ((TextView) activity.findViewById(R.id.head_title)).getText().toString());
        // The shadow records the URL passed to loadUrl; no page is fetched.
        assertEquals(url, shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
        return activity;
    }

    @Test
    public void helpCentreShowsItsPage() {
        // This test consists entirely of open's assertions.
        open(HelpCenterActivity.class, "帮助中心", "http://wap.school-app.example/app/helpCenter.html");
    }

    @Test
    public void toolPageSharesToWeChatAndTheCallbackReportsIt() {
        H5Activity activity = open(H5Activity.class, "数学公式", "http://wap.edu-app.example/math");
        // the page hides its share button once loading starts; a tap still opens the share
        activity.findViewById(R.id.head_right).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work posted by the confirm click before the sent requests are read.
        shadowOf(Looper.getMainLooper()).idle();

        // The last entry in the list is the most recent send.
        SendMessageToWX.Req req = (SendMessageToWX.Req) WXApiStandIn.sent.get(WXApiStandIn.sent.size() - 1);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertEquals("http://www.edu-site.example", req.message.mediaObject.webpageUrl);

        Application app = RuntimeEnvironment.getApplication();
        // The callback intent was started from the application context, so it is read from the
        // application's shadow.
        Intent answer = shadowOf(app).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), answer.getComponent().getClassName());
        // Only create() is run, so the toast and the finish shown below must both happen during
        // onCreate.
        WXEntryActivity callback = Robolectric.buildActivity(WXEntryActivity.class, answer).create().get();
        assertEquals("分享成功", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tips_msg)).getText().toString());
        assertTrue(callback.isFinishing());
    }
}
