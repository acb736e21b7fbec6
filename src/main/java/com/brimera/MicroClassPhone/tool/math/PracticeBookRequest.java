/*
 * Builds the signed GET URL for one edition's practice book list and parses the JSON response into
 * Book objects. The activity creates one instance per request, hands fetchPracticeList's URL to
 * its HTTP client, and passes the response body to parseBooks.
 */
package com.brimera.MicroClassPhone.tool.math;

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

public class PracticeBookRequest {

	private RequestConfig params;
	
	private String editionId;
	
	public PracticeBookRequest(RequestConfig params, String editionId) {
		this.params = params;
		this.editionId = editionId;
	}
	
	public String fetchPracticeList() {
		return StringUtils.buildUrl(ApiPaths.getBaseUrl() + "/book/GetPracticeList", this.buildParams());
	}
	
	/**
	 * Returns null when no request config was given. pkey is the digest of the same time string
	 * sent as the time parameter, followed by the stored sign preference.
	 */
	private Map<String, String> buildParams() {
		if(params == null) {
			return null;
		}
		Map<String, String> map = new HashMap<String, String>();
		String time = DateUtils.formatDateTime(new Date());
		String pkey = DigestUtils.digest(time + PreferenceHelper.getInstance().getString("sign"));
		map.put("editionID", editionId);
		map.put("time", time);
		map.put("pkey", pkey);
		map.put("appVersion", params.appVersion);
		map.put("appkey", params.appKey);
		map.put("random", params.random);
		
		return map;
	}
	
	/**
	 * Returns null unless the body is non-empty, code reads as "200" and bookList has at least one
	 * entry. String fields use optString, but the four int fields use getInt. If one item lacks
	 * any of those int fields, parsing stops there, and the books already parsed before it are
	 * still returned.
	 */
	public List<Book> parseBooks(String json) {
		List<Book> books = null;
		if(StringUtils.isNotEmpty(json)) {
			try {
				JSONObject resp = new JSONObject(json);
				String code = resp.getString("code");
				if(code != null && code.equals("200")) {
					JSONArray array = resp.getJSONArray("bookList");
					int length = array.length();
					Book book = null;
					if(length > 0){
						books = new ArrayList<Book>();
						for(int i = 0; i < length; i++) {
							JSONObject item = (JSONObject)array.get(i);
							book = new Book();
							
							book.setBookId(item.optString("bid"));
							book.setCoverUrl(item.optString("bcover_url"));
							book.setBookName(item.optString("bname"));
							book.setEditionId(item.getInt("bedition_id"));
							book.setSubjectId(item.getInt("bsubject_id"));
							book.setGradeId(item.getInt("bgrade_id"));
							book.setTrial(item.optString("free_flag"));
							book.setType(item.getInt("type"));
							
							books.add(book);
						}
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		return books;
	}
}
