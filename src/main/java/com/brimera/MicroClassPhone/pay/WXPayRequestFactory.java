/*
 * Turns a server's prepay response into a WeChat PayReq ready to send. createPayReq reads the
 * outer JSON and hands its "jsonBody" string to parseOrder. It copies the trimmed order fields
 * onto the request and signs it with the outer "appkey" through WXPayUtil.genAppSign. Empty or
 * malformed input yields null rather than an exception.
 */
package com.brimera.MicroClassPhone.pay;

import android.text.TextUtils;
import android.util.Log;

import com.tencent.mm.sdk.modelpay.PayReq;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class WXPayRequestFactory {
    private static final String TAG = "WXPayer";

    /**
     * Plain holder for the fields parsed from the inner order JSON, read only by createPayReq.
     */
    static class PayOrder {
        String appId;
        /**
         * parseOrder never overwrites this, so every request carries this fixed package value.
         */
        String packageValue = "Sign=WXPay";
        String partnerId;
        String nonceStr;
        String timeStamp;
        String prepayId;
        String memo;
        String remark;
        String appSignature;
    }

    /**
     * Returns null for empty text or invalid JSON. Otherwise every field it sets is non-null,
     * since missing keys default to the empty string.
     */
    private static PayOrder parseOrder(String jsonBody) {
        if (TextUtils.isEmpty(jsonBody)) return null;
        PayOrder order = null;
        try {
            JSONObject o = new JSONObject(jsonBody);
            // Created only after the JSON parses, so a JSONException leaves order null.
            order = new PayOrder();
            order.partnerId = o.optString("partnerid", "");
            order.appId = o.optString("appid", "");
            order.prepayId = o.optString("prepayid", "");
            order.timeStamp = o.optString("timestamp", "");
            order.appSignature = o.optString("app_signature", "");
            order.nonceStr = o.optString("noncestr", "");
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, e.toString());
        }
        return order;
    }

    /**
     * Expects an object with a "jsonBody" string holding the order JSON and an "appkey" string.
     * Returns null if json is empty, fails to parse, or its inner order fails to parse.
     */
    public static PayReq createPayReq(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        PayReq payReq = null;
        try {
            JSONObject jsonObject = new JSONObject(json);
            // A missing "jsonBody" becomes "", which parseOrder turns into null, so no request is
            // built.
            PayOrder payOrder = parseOrder(jsonObject.optString("jsonBody", ""));
            if (payOrder != null) {
                payReq = new PayReq();
                // trim cannot hit null here because parseOrder defaults each field it reads to "".
                payReq.appId = payOrder.appId.trim();
                payReq.partnerId = payOrder.partnerId.trim();
                payReq.prepayId = payOrder.prepayId.trim();
                payReq.packageValue = payOrder.packageValue;
                payReq.nonceStr = payOrder.nonceStr.trim();
                payReq.timeStamp = payOrder.timeStamp.trim();
                String appKey = jsonObject.optString("appkey", "");

                // Parameters the app signature is computed from
                List<NameValuePair> signParams = new LinkedList<NameValuePair>();
                // Entries are listed in ascending key order, from appid to timestamp, and carry
                // the same trimmed values the request itself holds.
                signParams.add(new BasicNameValuePair("appid", payReq.appId));
                signParams.add(new BasicNameValuePair("appkey", appKey.trim()));
                signParams.add(new BasicNameValuePair("noncestr", payReq.nonceStr));
                signParams.add(new BasicNameValuePair("package", payReq.packageValue));
                signParams.add(new BasicNameValuePair("partnerid", payReq.partnerId));
                signParams.add(new BasicNameValuePair("prepayid", payReq.prepayId));
                signParams.add(new BasicNameValuePair("timestamp", payReq.timeStamp));
                payReq.sign = WXPayUtil.genAppSign(signParams);
                Log.v("WXPay", String.format("req.appId = %s,req.partnerId = %s,req.prepayId = %s,req.nonceStr = %s ,req.timeStamp = %s,req.packageValue = %s,req.sign = %s.",
                        payReq.appId, payReq.partnerId, payReq.prepayId, payReq.nonceStr, payReq.timeStamp, payReq.packageValue, payReq.sign));
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("WXPay", e.toString());
        }

        return payReq;
    }
}
