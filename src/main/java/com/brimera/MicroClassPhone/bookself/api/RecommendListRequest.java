/*
 * Builds the URL for the recommendation list and parses the reply into UserSession objects. The
 * request carries only the time, a digest of that time plus a stored secret, and three config
 * values, with no user or session id. parseResponse yields a list only when the reply code is 200.
 */
package com.brimera.MicroClassPhone.bookself.api;

import com.brimera.MicroClassPhone.main.ApiPaths;
import com.brimera.MicroClassPhone.banner.model.UserSession;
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
 * 推荐列表请求
 */
public class RecommendListRequest {
    private RequestConfig config;
    
    public RecommendListRequest(RequestConfig config) {
        this.config = config;
    }
    
    public String buildUrl() {
        return StringUtils.buildUrl(ApiPaths.getBaseUrl() + "/recommend/getlist", buildParams());
    }
    
    /**
     * Returns null without a config. Here pkey digests just time plus stored sign, so for time T
     * and sign S it is the digest of T+S. Fewer config fields are sent than in the book requests.
     */
    private Map<String, String> buildParams() {
        if (config == null) {
            return null;
        }
        
        Map<String, String> map = new HashMap<String, String>();
        String time = DateUtils.formatDateTime(new Date());
        String sign = DigestUtils.digest(time + PreferenceHelper.getInstance().getString("sign"));
        
        map.put("time", time);
        map.put("pkey", sign);
        
        map.put("appVersion", config.appVersion);
        map.put("appkey", config.appKey);
        map.put("random", config.random);
        
        return map;
    }
    
    /**
     * Returns null for an empty response, a code other than 200, or unparsable JSON. A 200 reply
     * with an empty productList gives an empty, non-null list. If an entry fails partway, the
     * exception is printed and the list is returned with the entries added before it.
     */
    public List<UserSession> parseResponse(String response) {
        List<UserSession> products = null;
        
        if (StringUtils.isNotEmpty(response)) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                String code = jsonObject.getString("code");

                if ((code != null) && code.equals("200")) {
                    products = new ArrayList<UserSession>();
                    
                    JSONArray jsonArray = jsonObject.getJSONArray("productList");
                    int length = jsonArray.length();
                    
                    for (int i = 0; i < length; i++) {
                        UserSession product = new UserSession();
                        JSONObject json = (JSONObject)jsonArray.get(i);
                        
                        // product_id, product_type and picture are copied into the user id, user
                        // name and token fields in that order. Absent keys become empty strings.
                        product.setUserId(json.optString("product_id"));
                        product.setUserName(json.optString("product_type"));
                        product.setToken(json.optString("picture"));
                        products.add(product);
                    }
                }
                
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        return products;
    }
}
