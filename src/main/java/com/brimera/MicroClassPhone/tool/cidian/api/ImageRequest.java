package com.brimera.MicroClassPhone.tool.cidian.api;

import com.base.PreferenceHelper;
import com.brimera.MicroClassPhone.main.ApiPaths;
import com.net.http.RequestConfig;
import com.util.DateUtils;
import com.util.StringUtils;
import com.util.crypto.DigestUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 笔顺图片: the address of a character's stroke-order image, signed like the app's other
 * requests.
 */
public class ImageRequest {

    private RequestConfig config;
    private String word;

    public ImageRequest(RequestConfig config, String word) {
        this.config = config;
        this.word = word;
    }

    /**
     * The GET URL; pkey is the digest of the time followed by the stored "sign".
     */
    public String build() {
        Map<String, String> params = new HashMap<String, String>();
        String time = DateUtils.formatDateTime(new Date());
        params.put("pkey", DigestUtils.digest(time + PreferenceHelper.getInstance().getString("sign")));
        params.put("time", time);
        params.put("word", word);
        params.put("appVersion", config.appVersion);
        params.put("appkey", config.appKey);
        params.put("random", config.random);
        return StringUtils.buildUrl(ApiPaths.getServerUrl() + "/cidian/GetImage", params);
    }

    /**
     * The reply, with the image address under "image", when its code is "200"; else null.
     */
    public JSONObject parse(String response) {
        if (StringUtils.isEmpty(response)) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(response);
            if ("200".equals(json.optString("code"))) {
                return json;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
