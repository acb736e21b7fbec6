/*
 * Builds the URL for the catalog endpoint and turns its JSON reply into chapter summaries. fetch
 * joins the endpoint path with a signed parameter map, and parseCatalogs takes the response text
 * that the caller got for that URL. The two methods share no state, so the caller links them.
 */
package com.brimera.MicroClassPhone.test.api;

import com.brimera.MicroClassPhone.question.QuestionChapterSummary;
import com.brimera.MicroClassPhone.main.ApiPaths;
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取目录
 */
public class CatalogRequest {
    private RequestConfig appInfo;
    private String username;
    private String bookId;

    public CatalogRequest(RequestConfig appInfo, String username, String bookId) {
        this.appInfo = appInfo;
        this.bookId = bookId;
        this.username = username;
    }

    /**
     * Joins the GetCatalog path on the current base URL with buildParams(), which is null when
     * appInfo is null.
     */
    public String fetch() {
        return StringUtils.buildUrl(ApiPaths.getBaseUrl() + "/exam/GetCatalog", buildParams());
    }

    /**
     * Returns null without appInfo. Each call reads the clock again, so two calls can give
     * different time and pkey pairs.
     */
    private Map<String, String> buildParams() {
        if (appInfo == null) {
            return null;
        }
        Map<String, String> params = new HashMap<String, String>();

        String timenow = DateUtils.formatDateTime(new Date());
        // pkey is a digest of the same timenow string that goes out as "time", joined with the
        // stored "sign" preference, so both values come from one timestamp.
        String key = timenow + PreferenceHelper.getInstance().getString("sign");
        String pkey = DigestUtils.digest(key);

        params.put("time", timenow);
        params.put("bookId", bookId);
        params.put("username", username);
        params.put("pkey", pkey);
        params.put("appVersion", appInfo.appVersion);
        params.put("appkey", appInfo.appKey);
        params.put("random", appInfo.random);
        return params;
    }

    /**
     * Returns null, not an empty list, when the response is empty, the code is not "200", the
     * array is empty or parsing fails. A missing CatalogList makes getJSONArray throw, which is
     * caught and also leaves null, so callers must null-check.
     */
    public List<QuestionChapterSummary> parseCatalogs(String response) {
        List<QuestionChapterSummary> catalogs = null;
        if (StringUtils.isNotEmpty(response)) {
            JSONObject jo;
            try {
                jo = new JSONObject(response);
                // optString gives an empty string for a missing code, so a reply without a code
                // takes the failure branch.
                if (jo.optString("code").equals("200")) {
                    JSONArray catalogArray = jo.getJSONArray("CatalogList");
                    if (catalogArray != null) {
                        int c = catalogArray.length();
                        if (c > 0) {
                            catalogs = new ArrayList<QuestionChapterSummary>();
                            for (int i = 0; i < c; i++) {
                                JSONObject catalog = (JSONObject) catalogArray.get(i);
                                QuestionChapterSummary cat = new QuestionChapterSummary();
                                cat.setBookId(catalog.optString("bookId"));
                                cat.setSectionName(catalog.optString("xuhao"));
                                cat.setChapterName(catalog.optString("unit"));
                                cat.setCatalog(catalog.optString("section"));
                                int right = catalog.optInt("right_count");
                                int total = catalog.optInt("exam_count");
                                // The percent is truncated, not rounded: 7 right of 9 gives 0.777…
                                // × 100 = 77.7…, cast to 77. If either count is zero or missing
                                // (optInt gives 0), the division is skipped and the percent is 0.
                                if (right > 0 && total > 0) {
                                    int rate = (int) ((right / (float) total) * 100);
                                    cat.setPercent(rate);
                                } else {
                                    cat.setPercent(0);
                                }

                                cat.setEditionId(catalog.optString("editionId"));

                                catalogs.add(cat);
                            }
                        }
                    }
                } else {
                    jo.getString("msg");
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        return catalogs;
    }
}
