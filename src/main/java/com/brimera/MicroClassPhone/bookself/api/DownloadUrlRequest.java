/*
 * Builds the signed request URL that asks for a book's download address, and parses the reply into
 * a JSONObject. The digest covers the uid, the book id and the current time plus a secret from
 * preferences, and the same time string is sent alongside it.
 */
package com.brimera.MicroClassPhone.bookself.api;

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
 * 获取书籍下载URL
 */
public class DownloadUrlRequest {
    private RequestConfig config;
    private String uid;
    private String sid;
    private String bookId;
    
    public DownloadUrlRequest(RequestConfig config, String uid, String sid, String bookId) {
        this.config = config;
        this.uid = uid;
        this.sid = sid;
        this.bookId = bookId;
    }
    
    public String buildUrl() {
        return StringUtils.buildUrl(ApiPaths.getBaseUrl() + "/book/GetBookDownLoadUrl", buildParams());
    }
    
    /**
     * Returns null without a config. The pkey order is uid, bookId, time, stored sign, so for uid
     * "42", book "7", time T and sign S it digests "42"+"7"+T+S. Unlike the list request, no
     * editionID is sent, and the book id goes out as bookID.
     */
    private Map<String, String> buildParams() {
        if (config == null) {
            return null;
        }
        
        Map<String, String> map = new HashMap<String, String>();
        String time = DateUtils.formatDateTime(new Date());
        String sign = DigestUtils.digest(uid + bookId + time + PreferenceHelper.getInstance().getString("sign"));
        
        map.put("time", time);
        map.put("uid", uid);
        map.put("pkey", sign);
        map.put("sid", sid);
        map.put("bookID", bookId);
        
        map.put("appVersion", config.appVersion);
        map.put("appVersionCode", config.appVersionCode);
        map.put("packageName", config.packageName);
        map.put("appkey", config.appKey);
        map.put("random", config.random);
        
        return map;
    }
    
    /**
     * Returns the parsed object whatever its code, so callers must check code themselves. Null
     * comes back only for an empty response or text that is not JSON. A missing code or msg field
     * throws inside the try and is printed, but the already-parsed object is still returned.
     */
    public JSONObject parseResponse(String response) {
        JSONObject jsonObject = null;
        
        if (StringUtils.isNotEmpty(response)) {
            try {
                jsonObject = new JSONObject(response);
                String code = jsonObject.getString("code");

                if ((code == null) || !code.equals("200")) {
                    jsonObject.getString("msg");
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        return jsonObject;
    }

}
