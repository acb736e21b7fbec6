/*
 * Holds the fields of a registration and turns them into a signed parameter map and a target URL,
 * leaving the sending to the caller. SetPasswordRequest overrides only getUrl, so it sends these
 * same signed fields to the reset address. parseResponse hands back the reply as a JSONObject.
 */
package com.brimera.MicroClassPhone.login.request;

import com.brimera.MicroClassPhone.main.ApiPaths;
import com.base.PreferenceHelper;
import com.net.http.RequestConfig;
import com.util.DateUtils;
import com.util.crypto.DigestUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 注册: mobile number, the code sent to it and the password; the reply carries uid and sid.
 */
public class RegisterRequest {
    protected RequestConfig config;
    protected String mobile;
    protected String verifyCode;
    protected String password;

    public RegisterRequest(RequestConfig config, String mobile, String verifyCode, String password) {
        this.config = config;
        this.mobile = mobile;
        this.verifyCode = verifyCode;
        this.password = password;
    }

    public String getUrl() {
        return ApiPaths.getBaseUrl() + "/user/Register";
    }

    public Map<String, String> buildParams() {
        Map<String, String> map = new HashMap<String, String>();
        // Taken once, so "time" and the pkey digest use the same value.
        String time = DateUtils.formatDateTime(new Date());
        String sign = PreferenceHelper.getInstance().getString("sign");
        map.put("mobile", mobile);
        map.put("code", verifyCode);
        map.put("password", password);
        // Registration sends appInfo where LoginRequest sends deviceId.
        map.put("appInfo", config.appInfo);
        map.put("time", time);
        // pkey covers mobile, verify code, time and the stored sign, joined in that order; the
        // password is not part of it.
        map.put("pkey", DigestUtils.digest(mobile + verifyCode + time + sign));
        map.put("appVersion", config.appVersion);
        map.put("appVersionCode", config.appVersionCode);
        map.put("packageName", config.packageName);
        map.put("appkey", config.appKey);
        map.put("random", config.random);
        return map;
    }

    /** Null when the reply is not JSON. */
    public JSONObject parseResponse(String response) {
        try {
            return new JSONObject(response);
        } catch (Exception e) {
            // The caller must check for null rather than catch an exception.
            return null;
        }
    }
}
