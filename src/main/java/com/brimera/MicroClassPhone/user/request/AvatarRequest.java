/*
 * Builds the form for a user-info update call. getUrl gives the endpoint, getParams fills the
 * fields and parseResponse turns the reply text into JSON. The fields mix the constructor's
 * values, identifiers read from PreferenceHelper and the shared RequestConfig.
 */
package com.brimera.MicroClassPhone.user.request;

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
 * 修改用户资料: the nickname and the avatar's URL of the user name (mobile).
 */
public class AvatarRequest {
    private RequestConfig config;
    private String username;
    private String nickname;
    private String icon;

    public AvatarRequest(RequestConfig config, String username, String nickname, String icon) {
        this.config = config;
        this.username = username;
        this.nickname = nickname;
        this.icon = icon;
    }

    public String getUrl() {
        return ApiPaths.getBaseUrl() + "/user/UpdateInfo";
    }

    public Map<String, String> getParams() {
        Map<String, String> map = new HashMap<String, String>();
        // The time is taken once so that the same string goes into "time" and into the pkey
        // digest. Each getParams call takes a new time and builds a new signature.
        String time = DateUtils.formatDateTime(new Date());
        String sign = PreferenceHelper.getInstance().getString("sign");
        map.put("username", username);
        map.put("nickname", nickname);
        map.put("icon", icon);
        map.put("uid", PreferenceHelper.getInstance().getString("uid"));
        map.put("sid", PreferenceHelper.getInstance().getString("sid"));
        map.put("time", time);
        // pkey digests username, time and the stored sign joined in that order; the same order and
        // exact values are needed for the signature to match.
        map.put("pkey", DigestUtils.digest(username + time + sign));
        map.put("appVersion", config.appVersion);
        map.put("appkey", config.appKey);
        map.put("random", config.random);
        return map;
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
