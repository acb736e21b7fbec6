/*
 * Builds the signed GET URL that asks for the dub book list of one edition, and parses the JSON
 * reply into Book objects. The pkey signature is a digest of the edition id, the current time
 * string and the "sign" preference. The same time string is sent with it, so both sides hash the
 * same input. Callers build the URL with getDubListUrl, send it, and then pass the response body
 * to parseBookList.
 */
package com.brimera.MicroClassPhone.tool.dub;

import com.brimera.MicroClassPhone.data.store.Book;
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
import org.json.JSONObject;

/**
 * 配音接口
 *
 */
public class DubListRequest {
    /**
     * Supplies the app version, package name, app key and random fields added to every request;
     * when it is null, buildParams returns no map.
     */
    private RequestConfig appInfo;
    /**
     * 版本ID
     */
    private String editionId;

    public DubListRequest(RequestConfig appInfo, String editionId) {
        this.appInfo = appInfo;
        this.editionId = editionId;
    }

    public String getDubListUrl() {
        // The edition id, time and signature come from buildParams, which is called again on each
        // call, so each URL carries a fresh time and pkey.
        return StringUtils.buildUrl(ApiPaths.getBaseUrl() + "/book/GetDubList", buildParams());
    }

    private Map<String, String> buildParams() {
        if (appInfo == null) {
            return null;
        }

        Map<String, String> params = new HashMap<String, String>();
        // This exact string is both hashed into pkey and sent as "time", so the two must come from
        // the same value.
        String time = DateUtils.formatDateTime(new Date());
        String sign = PreferenceHelper.getInstance().getString("sign");
        // The concatenation order edition id, then time, then sign is the input that the signature
        // is built from.
        String pkey = DigestUtils.digest(editionId + time + sign);
        params.put("editionID", editionId);
        params.put("time", time);
        params.put("pkey", pkey);

        params.put("appVersion", appInfo.appVersion); // 应用版本号
        params.put("packageName", appInfo.packageName); // 包名
        params.put("appkey", appInfo.appKey);
        params.put("random", appInfo.random);
        return params;
    }

    /**
     * 解析服务器请求的图书列表JSON数据
     */
    public List<Book> parseBookList(String json) {
        // Stays null for an empty body, a code other than "200", an empty bookList or an exception
        // thrown before the loop. An exception partway through the loop returns the books parsed
        // so far.
        List<Book> bookList = null;
        if (StringUtils.isNotEmpty(json)) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                // getString throws when "code" is absent, and the catch below turns that into a
                // null result.
                String code = jsonObject.getString("code");
                if (code != null && code.equals("200")) {
                    JSONArray jsonArray = jsonObject.getJSONArray("bookList");
                    int count = jsonArray.length();
                    if (count > 0) {
                        bookList = new ArrayList<>();
                        for (int i = 0; i < count; i++) {
                            JSONObject obj = (JSONObject) jsonArray.get(i);
                            Book book = new Book();
                            // optString yields an empty string for a missing key, while each
                            // getInt throws on a missing or non-numeric value and ends the parse.
                            book.setBookId(obj.optString("bid"));
                            book.setCoverUrl(obj.optString("bcover_url"));
                            book.setBookName(obj.optString("bname"));
                            book.setEditionId(obj.getInt("bedition_id"));
                            book.setSubjectId(obj.getInt("bsubject_id"));
                            book.setGradeId(obj.getInt("bgrade_id"));
                            book.setTrial(obj.optString("free_flag"));
                            book.setType(obj.getInt("type"));
                            bookList.add(book);
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return bookList;
    }
}
