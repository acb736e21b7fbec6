/*
 * Runs a WeChat payment in three steps on an AsyncTask. onPreExecute, on the UI thread, creates
 * the WeChat API for mAppId and checks that WeChat is installed and new enough. It then registers
 * the app and reports onRegistered. doInBackground builds the order parameters from four caller
 * strings plus mAppId, fetches the prepay JSON through WXPayUtil and converts it with
 * WXPayRequestFactory. onPostExecute sends the request when one was built and then reports
 * onFinished.
 */
package com.brimera.MicroClassPhone.pay;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXPayTask extends AsyncTask<String, Void, PayReq> {
    private Context mContext;
    private String mAppId;
    private IWXAPI api;

    /**
     * Optional; when null, no notifications are sent.
     */
    PayCallback callback;

    public WXPayTask(Context context, String appId, PayCallback callback) {
        mContext = context;
        mAppId = appId;
        this.callback = callback;
    }

    @Override
    protected PayReq doInBackground(String... arrPam) {
        PayReq payReq = null;
        // execute must receive at least four strings, since fewer throws
        // ArrayIndexOutOfBoundsException. Any empty one yields null, and no order is requested.
        if (TextUtils.isEmpty(arrPam[0])) return null;
        if (TextUtils.isEmpty(arrPam[1])) return null;
        if (TextUtils.isEmpty(arrPam[2])) return null;
        if (TextUtils.isEmpty(arrPam[3])) return null;
        // The app id goes in as the third order parameter, between the first two and the last two
        // caller strings.
        String strJson = WXPayUtil.requestPrepayJson(WXPayUtil.buildOrderParams(arrPam[0], arrPam[1], mAppId, arrPam[2], arrPam[3]));
        if (!TextUtils.isEmpty(strJson)) {
            // The response carries the app key, so its content is not logged
            Log.v("WXPay", "doInBackground:response received");
            payReq = WXPayRequestFactory.createPayReq(strJson);
        } else {
            Log.e("WXPay", "doInBackground:payReq = null!");
        }
        return payReq;
    }

    @Override
    protected void onPostExecute(PayReq payReq) {

        if (payReq != null) {
            api.sendReq(payReq);
        } else {
            Log.e("WXPay", "onPostExecute:payReq = null!");
        }


        // Called whether or not a request was sent.
        if(callback !=  null) {
            callback.onFinished();
        }
    }

    @Override
    protected void onPreExecute() {

        // Each early return in this method skips registration and onRegistered.
        if (mContext == null || TextUtils.isEmpty(mAppId)) {
            Log.e("WXPay", "[WXTask]context==null||TextUtils.isEmpty(mAppId)");
            return;
        }

        api = WXAPIFactory.createWXAPI(mContext, mAppId);
        if (api == null || !api.isWXAppInstalled()) {
            Toast.makeText(mContext, "您尚未安装微信!", Toast.LENGTH_SHORT).show();
            return;
        }
        // Lowest WeChat API level that supports payment
        if (api.getWXAppSupportAPI() < 570425345) {
            Toast.makeText(mContext, "您的微信版本过低不支持支付功能!", Toast.LENGTH_SHORT).show();
            return;
        }
        api.registerApp(mAppId);
        if(callback !=  null) {
            callback.onRegistered();
        }
    }
}
