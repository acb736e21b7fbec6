/*
 * Builds a GET request URL that asks a translation service to turn the given English text into
 * Chinese, and extracts the translated text from the service's JSON reply. The query is fixed at
 * construction, getUrl signs it with the app id and secret, and the caller fetches that URL and
 * hands the body to parseTranslation.
 */
package com.brimera.MicroClassPhone.book.english.translate;

import com.brimera.MicroClassPhone.main.ApiPaths;
import com.util.StringUtils;
import com.util.crypto.DigestUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 使用百度翻译
 */
public class BaiduTranslator {

    /**
     * Requests go over plain HTTP to this endpoint on the host of the "translate_url" setting; the
     * response body is passed as it arrives to parseTranslation.
     */
    private static final String TRANS_API_PATH = "/api/trans/vip/translate";

    private static final String myAppId = "YOUR_APP_ID";
    private static final String mySecret = "YOUR_SECRET";


    private String query;

    /**
     * @param query 要翻译的文本
     */
    public BaiduTranslator(String query) {
        this.query = query;
    }

    /**
     * 向百度发送请求的地址
     */
    public String getUrl() {
        return StringUtils.buildUrl(ApiPaths.getHost("translate_url") + TRANS_API_PATH, buildParams(), "UTF-8");
    }

    /**
     * The sign is the digest of app id, query, salt and secret joined in exactly that order.
     * Because the salt is a constant, the same query always produces the same sign.
     */
    private Map<String, String> buildParams() {
        String src = query;
        String salt = String.valueOf(1435660288);
        String sign = DigestUtils.digest(myAppId + src + salt + mySecret);

        Map<String, String> params = new HashMap<>();
        params.put("from", "en");
        params.put("to", "zh");

        params.put("appid", myAppId);
        params.put("salt", salt);
        params.put("sign", sign);
        params.put("q", src);

        return params;
    }


    /**
     * Returns the "dst" of the first trans_result entry only. It returns "" when the response is
     * empty, has no trans_result, or is not valid JSON; in that last case the JSONException is
     * printed and swallowed.
     */
    public String parseTranslation(String response) {
        String result = "";
        if (StringUtils.isNotEmpty(response)) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                JSONArray jsonArray = jsonObject.getJSONArray("trans_result");
                if (jsonArray != null && jsonArray.length() > 0) {
                    JSONObject object = (JSONObject) jsonArray.get(0);
                    result = object.getString("dst");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

}
