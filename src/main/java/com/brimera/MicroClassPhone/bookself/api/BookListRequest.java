/*
 * Builds the signed request URL for fetching the books tied to a user, and turns the JSON reply
 * into a result map. buildUrl joins the base API address with the parameters from buildParams,
 * which signs the uid and the current time with a secret read from preferences. parseResponse
 * returns a map holding the reply code and message and, for code 200, a list of Book objects.
 */
package com.brimera.MicroClassPhone.bookself.api;

import com.brimera.MicroClassPhone.main.ApiPaths;
import com.brimera.MicroClassPhone.data.store.Book;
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

public class BookListRequest {
    private RequestConfig config;
    private String uid;
    private String sid;
    
    public BookListRequest(RequestConfig config, String uid, String sid) {
        this.config = config;
        this.uid = uid;
        this.sid = sid;
    }
    
    public String buildUrl() {
        return StringUtils.buildUrl(ApiPaths.getBaseUrl() + "/book/GetBookListByUser", buildParams());
    }
    
    /**
     * Returns null when no config was given, before preferences are read. Otherwise one time
     * string goes into both the time parameter and the pkey digest, so the receiver can recompute
     * the digest: for uid "42", time T and stored sign S, pkey is the digest of "42"+T+S.
     * editionID is always sent empty.
     */
    private Map<String, String> buildParams() {
        if (config == null) {
            return null;
        }
        
        Map<String, String> map = new HashMap<String, String>();
        String time = DateUtils.formatDateTime(new Date());
        String sign = PreferenceHelper.getInstance().getString("sign");
        
        map.put("editionID", "");
        map.put("uid", uid);
        map.put("time", time);
        map.put("pkey", DigestUtils.digest(uid + time + sign));
        map.put("sid", sid);
        
        map.put("appVersion", config.appVersion);
        map.put("appVersionCode", config.appVersionCode);
        map.put("packageName", config.packageName);
        map.put("appkey", config.appKey);
        map.put("random", config.random);
        
        return map;
    }
    
    /**
     * Returns null when the response is empty or its code field can't be read. A parse failure is
     * caught and printed, and the map is returned as filled so far. A bad msg leaves only code in
     * the map. A bad book entry leaves code and msg with no books key. Only code "200" adds the
     * books entry.
     */
    public Map<String, Object> parseResponse(String response) {
        Map<String, Object> map = null;
        
        if (StringUtils.isNotEmpty(response)) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                String code = jsonObject.getString("code");

                if (code != null) {
                    map = new HashMap<String, Object>();
                    map.put("code", code);
                    map.put("msg", jsonObject.getString("msg"));
                    
                    if (code.equals("200")) {
                        JSONArray jsonArray = jsonObject.getJSONArray("bookList");
                        int length = jsonArray.length();
                        List<Book> books = null;
                        
                        if (length > 0) {
                            books = new ArrayList<Book>();
                            
                            for (int i = 0; i < length; i++) {
                                // Each entry must be a JSON object or the cast throws. optString
                                // fields fall back to an empty string when absent. getInt fields
                                // throw if missing or non-numeric, which ends parsing of the whole
                                // list.
                                JSONObject json = (JSONObject) jsonArray.get(i);
                                Book book = new Book();
                                
                                book.setBookId(json.optString("bid"));
                                book.setCoverUrl(json.optString("bcover_url"));
                                book.setBookName(json.optString("bname"));
                                book.setEditionId(json.getInt("bedition_id"));
                                book.setSubjectId(json.getInt("bsubject_id"));
                                book.setGradeId(json.getInt("bgrade_id"));
                                book.setTrial(json.optString("free_flag"));
                                book.setType(json.getInt("type"));

                                books.add(book);
                            }
                        }
                        
                        // an empty list is stored as null
                        map.put("books", books);
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        return map;
    }
}
