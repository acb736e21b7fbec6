/*
 * Asks for the user's orders with a GET whose parameters are in the URL, and turns the reply into
 * PurchaseRecord objects. Each build call signs anew: a fresh time, then a digest of uid, time and
 * the stored sign. parse reads the "orderList" array of the reply.
 */
package com.brimera.MicroClassPhone.user.request;

import com.brimera.MicroClassPhone.main.ApiPaths;
import com.brimera.MicroClassPhone.user.bean.PurchaseRecord;
import com.base.PreferenceHelper;
import com.net.http.RequestConfig;
import com.util.DateUtils;
import com.util.StringUtils;
import com.util.crypto.DigestUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 购买记录: the courses the user has bought.
 */
public class PurchaseHistoryRequest {
    private RequestConfig config;
    private String uid;

    public PurchaseHistoryRequest(RequestConfig config, String uid) {
        this.config = config;
        this.uid = uid;
    }

    /**
     * The URL carrying its parameters.
     */
    public String build() {
        Map<String, String> map = new HashMap<String, String>();
        // One time value serves both the "time" field and the pkey digest, so they always agree
        // within a call.
        String time = DateUtils.formatDateTime(new Date());
        String sign = PreferenceHelper.getInstance().getString("sign");
        map.put("uid", uid);
        map.put("time", time);
        // The digest input is uid, time and sign joined in that order.
        map.put("pkey", DigestUtils.digest(uid + time + sign));
        map.put("appVersion", config.appVersion);
        map.put("appkey", config.appKey);
        map.put("random", config.random);
        return StringUtils.buildUrl(ApiPaths.getBaseUrl() + "/order/GetOrderListByUser", map);
    }

    /**
     * The records of a "200" reply; null when there are none, the code is another or the reply is
     * not JSON.
     */
    public List<PurchaseRecord> parse(String response) {
        try {
            JSONObject json = new JSONObject(response);
            JSONArray array = json.optJSONArray("orderList");
            // A reply that is not "200" and one with no orders both return null, so callers cannot
            // tell an empty history from an error.
            if (!"200".equals(json.optString("code")) || array == null || array.length() == 0) {
                return null;
            }
            List<PurchaseRecord> records = new ArrayList<PurchaseRecord>();
            for (int i = 0; i < array.length(); i++) {
                // getJSONObject throws if an element is not an object; the catch then drops every
                // record read so far and the whole result is null.
                JSONObject o = array.getJSONObject(i);
                PurchaseRecord record = new PurchaseRecord();
                // optString gives "" for a missing field, so records never hold null strings.
                record.setName(o.optString("name"));
                record.setPrice(o.optString("price"));
                record.setBuyTime(o.optString("buyTime"));
                record.setExpiryDate(o.optString("expiryDate"));
                records.add(record);
            }
            return records;
        } catch (Exception e) {
            return null;
        }
    }
}
