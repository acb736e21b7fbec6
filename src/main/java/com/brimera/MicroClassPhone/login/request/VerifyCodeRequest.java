package com.brimera.MicroClassPhone.login.request;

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
 * 获取短信验证码: for registering a new mobile number, or (reset) for one already registered.
 */
public class VerifyCodeRequest {
    private RequestConfig config;
    private String mobile;
    private boolean reset;

    public VerifyCodeRequest(RequestConfig config, String mobile, boolean reset) {
        this.config = config;
        this.mobile = mobile;
        this.reset = reset;
    }

    /**
     * The URL carrying its parameters; "type" is 1 for a password reset, 0 for registering.
     */
    public String postVerifyCode() {
        Map<String, String> map = new HashMap<String, String>();
        String time = DateUtils.formatDateTime(new Date());
        String sign = PreferenceHelper.getInstance().getString("sign");
        map.put("mobile", mobile);
        map.put("type", reset ? "1" : "0");
        map.put("time", time);
        map.put("pkey", DigestUtils.digest(mobile + time + sign));
        map.put("appVersion", config.appVersion);
        map.put("appkey", config.appKey);
        map.put("random", config.random);
        return StringUtils.buildUrl(ApiPaths.getBaseUrl() + "/user/SendVerifyCode", map);
    }

    /** Null when the reply is not JSON. */
    public JSONObject parseResponse(String response) {
        try {
            return new JSONObject(response);
        } catch (Exception e) {
            return null;
        }
    }
}
