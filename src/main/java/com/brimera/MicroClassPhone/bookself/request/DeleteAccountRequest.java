package com.brimera.MicroClassPhone.bookself.request;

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
 * 注销账号: deletes the account of the user name (mobile) on the server.
 */
public class DeleteAccountRequest {
    private String url;
    private RequestConfig config;
    private String mobile;

    public DeleteAccountRequest(String url, RequestConfig config, String mobile) {
        this.url = url;
        this.config = config;
        this.mobile = mobile;
    }

    /**
     * The GET URL under the server address, carrying its parameters.
     */
    public String getUrl() {
        Map<String, String> map = new HashMap<String, String>();
        String time = DateUtils.formatDateTime(new Date());
        String sign = PreferenceHelper.getInstance().getString("sign");
        map.put("username", mobile);
        map.put("uid", PreferenceHelper.getInstance().getString("uid"));
        map.put("sid", PreferenceHelper.getInstance().getString("sid"));
        map.put("time", time);
        map.put("pkey", DigestUtils.digest(mobile + time + sign));
        map.put("appVersion", config.appVersion);
        map.put("appkey", config.appKey);
        map.put("random", config.random);
        return StringUtils.buildUrl(url + "/user/DeleteUser", map);
    }

    /**
     * True when the server answers code "200"; false for any other code or a reply that is not
     * JSON.
     */
    public boolean parse(String response) {
        try {
            return "200".equals(new JSONObject(response).optString("code"));
        } catch (Exception e) {
            return false;
        }
    }
}
