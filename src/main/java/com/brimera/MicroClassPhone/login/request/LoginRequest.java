/*
 * Builds the sign-in request as one URL carrying all its parameters and reads the server's reply
 * into ContentValues. postLogin combines the user's credentials, the device and app values from
 * RequestConfig, and a pkey digest over username, time and the stored "sign"; parseResponse turns
 * the reply's fields into strings for the caller.
 */
package com.brimera.MicroClassPhone.login.request;

import android.content.ContentValues;

import com.brimera.MicroClassPhone.main.ApiPaths;
import com.base.PreferenceHelper;
import com.net.http.RequestConfig;
import com.util.DateUtils;
import com.util.StringUtils;
import com.util.crypto.DigestUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 登录请求: the user name (mobile) and password with the app's values and the device id.
 */
public class LoginRequest {
    private RequestConfig config;
    private String username;
    private String password;

    public LoginRequest(RequestConfig config, String username, String password) {
        this.config = config;
        this.username = username;
        this.password = password;
    }

    /**
     * The login URL carrying its parameters.
     */
    public String postLogin() {
        Map<String, String> map = new HashMap<String, String>();
        // The time is read once, so the value sent as "time" is the same one the pkey digest
        // covers.
        String time = DateUtils.formatDateTime(new Date());
        String sign = PreferenceHelper.getInstance().getString("sign");
        map.put("username", username);
        map.put("password", password);
        map.put("deviceId", config.deviceId);
        map.put("time", time);
        // pkey digests username, time and sign joined in that order with no separator; any change
        // to the order or the fields changes the digest.
        map.put("pkey", DigestUtils.digest(username + time + sign));
        map.put("appVersion", config.appVersion);
        map.put("appVersionCode", config.appVersionCode);
        map.put("packageName", config.packageName);
        map.put("appkey", config.appKey);
        map.put("random", config.random);
        return StringUtils.buildUrl(ApiPaths.getBaseUrl() + "/user/Login", map);
    }

    /**
     * The reply's "code", "msg", "uid", "sid" and "nickname" as strings ("" when absent); empty when
     * the reply is not JSON.
     */
    public ContentValues parseResponse(String response) {
        ContentValues values = new ContentValues();
        try {
            JSONObject json = new JSONObject(response);
            // optString gives "" for a missing key, so after a readable reply all five keys are
            // present.
            for (String key : new String[]{"code", "msg", "uid", "sid", "nickname"}) {
                values.put(key, json.optString(key));
            }
        } catch (Exception e) {
            // Clearing drops any keys already put, so a caller gets either all five keys or an
            // empty set.
            values.clear();
        }
        return values;
    }
}
