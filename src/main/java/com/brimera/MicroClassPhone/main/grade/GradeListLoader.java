/*
 * Builds the signed request URL for the grade list and stores the grade, subject and edition
 * entries from the reply through their DAOs. fetchGradeList only returns a URL string. The caller
 * runs the request and passes the response body to parseGradeList. The signature depends on the
 * RequestConfig given at construction and on the "sign" value kept in PreferenceHelper.
 */
package com.brimera.MicroClassPhone.main.grade;

import com.brimera.MicroClassPhone.basedata.EditionDao;
import com.brimera.MicroClassPhone.basedata.GradeDao;
import com.brimera.MicroClassPhone.basedata.SubjectDao;
import com.brimera.MicroClassPhone.main.ApiPaths;
import com.base.PreferenceHelper;
import com.net.http.RequestConfig;
import com.util.DateUtils;
import com.util.StringUtils;
import com.util.crypto.DigestUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GradeListLoader {
	/**
	 * Supplies appVersion, appKey and random for each request; when it is null, buildParams
	 * returns null.
	 */
	private RequestConfig config;
	
	public GradeListLoader(RequestConfig config){
		this.config = config;
	}
	
	public String fetchGradeList() {
		String url = ApiPaths.getBaseUrl() + "/grade/GetClass";
		return StringUtils.buildUrl(url, buildParams());
	}
	
	/**
	 * Returns the query parameters, or null when no config was given.
	 */
	private Map<String, String> buildParams(){
        if(config == null) return null;
        
        Map<String, String> params = new HashMap<String, String>();
        // The same timestamp is hashed into pkey and sent as "time", so both must come from this
        // single call to stay paired.
        String timestamp = DateUtils.formatDateTime(new Date());
        // pkey is the digest of the formatted timestamp followed by the stored "sign" preference.
        String pkey = DigestUtils.digest(timestamp + PreferenceHelper.getInstance().getString("sign"));
        params.put("pkey", pkey);
        params.put("time", timestamp);
        params.put("appVersion", config.appVersion);
        params.put("appkey", config.appKey);
        params.put("random", config.random);
        return params;
	}
	
	/**
     * 分析数据
     */
    public void parseGradeList(String result){
        if(StringUtils.isNotEmpty(result)){
            try {
                JSONObject json = new JSONObject(result);
                String code = json.getString("code");
                // Only a "200" code stores anything; a reply without a "code" key makes getString
                // throw into the catch below.
                if(code != null && "200".equals(code)) {
                	JSONArray grades = json.optJSONArray("gradeList");
                	JSONArray subjects = json.optJSONArray("subjectList");
                	JSONArray editions = json.optJSONArray("editionList");
                	// Each list is optional, and an absent or empty array is skipped without
                	// affecting the other two.
                	if(grades != null && grades.length() > 0) {
                		int size = grades.length();
                		for(int i = 0; i < size; i++) {
                			JSONObject item = grades.getJSONObject(i);
                			// A missing gid or gname throws and ends the whole parse, but rows
                			// saved before that point, including earlier lists, stay saved.
                			GradeDao.saveGrade(item.getString("gid"), item.getString("gname"));
                		}
                	}
                	
                	if(subjects != null && subjects.length() > 0) {
                		int size = subjects.length();
                		for(int i = 0; i < size; i++) {
                			JSONObject item = subjects.getJSONObject(i);
                			SubjectDao.saveSubject(item.getString("sid"), item.getString("sname"));
                		}
                	}
                	
                	if(editions != null && editions.length() > 0) {
                		int size = editions.length();
                		for(int i = 0; i < size; i++) {
                			JSONObject item = editions.getJSONObject(i);
                			EditionDao.saveEdition(item.getString("eid"), item.getString("ename"));
                		}
                	}
                }
                
            } catch (JSONException e) {
                // Parse errors are only printed, and the caller gets no signal that nothing or
                // only part was stored.
                e.printStackTrace();
            }
        }
    }
}
