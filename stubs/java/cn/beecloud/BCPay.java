// Stands in for the BeeCloud payment SDK's cn.beecloud.BCPay (no registry serves it; a billing
// service is not rebuilt). There is no payment service behind it: every payment is answered unpaid
// ("FAIL"). Only a test's own call of answerPaidForTest may make it answer "SUCCESS"; the app never
// calls it.
package cn.beecloud;

import android.content.Context;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.Map;

import cn.beecloud.async.BCCallback;
import cn.beecloud.entity.BCPayResult;

public class BCPay {

    /** The lowest WeChat API level that can pay. */
    private static final int PAY_SUPPORTED_API = 0x22000001;

    private static BCPay instance;
    private static IWXAPI wxApi;
    private static volatile boolean paidForTest;

    private BCPay() {
    }

    /** For tests only: whether the next payments are answered paid. */
    public static void answerPaidForTest(boolean paid) {
        paidForTest = paid;
    }

    public static synchronized BCPay getInstance(Context context) {
        if (instance == null) {
            instance = new BCPay();
        }
        return instance;
    }

    /** Registers the app with WeChat (the WeChat stand-in), as WeChat Pay needs. */
    public static void initWechatPay(Context context, String wechatAppId) {
        wxApi = WXAPIFactory.createWXAPI(context, wechatAppId);
        wxApi.registerApp(wechatAppId);
    }

    public static boolean isWXAppInstalledAndSupported() {
        return wxApi != null && wxApi.isWXAppInstalled();
    }

    public static boolean isWXPaySupported() {
        return isWXAppInstalledAndSupported() && wxApi.getWXAppSupportAPI() >= PAY_SUPPORTED_API;
    }

    public void reqWXPaymentAsync(String title, Integer priceFen, String billNum,
                                  Map<String, String> optional, BCCallback callback) {
        answer(wxApi == null ? "WeChat Pay not set up" : "no payment service", callback);
    }

    public void reqAliPaymentAsync(String title, Integer priceFen, String billNum,
                                   Map<String, String> optional, BCCallback callback) {
        answer("no payment service", callback);
    }

    /** Answers off the calling thread, as the SDK does: unpaid unless a test set paid. */
    private static void answer(final String reason, final BCCallback callback) {
        final boolean paid = paidForTest;
        new Thread(new Runnable() {
            @Override
            public void run() {
                callback.done(paid ? new BCPayResult(BCPayResult.RESULT_SUCCESS, "")
                        : new BCPayResult(BCPayResult.RESULT_FAIL, reason));
            }
        }).start();
    }

    public static void clear() {
        instance = null;
    }

    public static void detachWechat() {
        wxApi = null;
    }
}
