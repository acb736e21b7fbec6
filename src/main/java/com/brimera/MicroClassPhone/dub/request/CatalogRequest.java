/*
 * Builds the signed GET URL that asks the dub service for a book's catalog, and turns the JSON
 * reply into VideoItem entries. A caller constructs it with a config and book id, calls fetch()
 * for the URL, runs the request elsewhere, then passes the body text to parseCatalog.
 */
package com.brimera.MicroClassPhone.dub.request;

import com.brimera.MicroClassPhone.data.download.VideoItem;
import com.brimera.MicroClassPhone.main.ApiPaths;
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

public class CatalogRequest {

	private RequestConfig config;
	private String bookId;
	
	public CatalogRequest(RequestConfig config, String bookId) {
		this.config = config;
		this.bookId = bookId;
	}
	
	/**
	 * Each call stamps a fresh time and signature into the query built by buildParams.
	 */
	public String fetch() {
		String url = ApiPaths.getBaseUrl() + "/dub/getcatelogbybookid";
		Map<String, String> params = buildParams();
		return StringUtils.buildUrl(url, params);
	}
	
	private Map<String, String> buildParams() {
		// Without a config there are no app fields to send, so null params are handed to
		// StringUtils.buildUrl.
		if (config == null)
			return null;
		Map<String, String> params = new HashMap<String, String>();
		String timeNow = DateUtils.formatDateTime(new Date());
		
		// pkey is the digest of book id + formatted time + the stored "sign" preference; the same
		// timeNow string is also sent as "time", so the two always match.
		String key = this.bookId + timeNow + com.base.PreferenceHelper.getInstance().getString("sign");
		String pkey = DigestUtils.digest(key);
		params.put("time", timeNow);
		params.put("bookid", this.bookId);
		params.put("pkey", pkey);
		params.put("appVersion", config.appVersion);
		params.put("appkey", config.appKey);
		params.put("random", config.random);
		
		return params;
	}
	
	public List<VideoItem> parseCatalog(String result) {
		// Stays null, not empty, when the body is blank, code is not "200", the "list" key is
		// missing (getJSONArray throws, caught below) or the array has no entries.
		List<VideoItem> list = null;
		if (StringUtils.isNotEmpty(result)) {
			try {
				JSONObject root = new JSONObject(result);
				if (root.optString("code").equals("200")) {
					JSONArray array = root.getJSONArray("list");
					if (array != null) {
						int len = array.length();
						if (len > 0) {
							list = new ArrayList<VideoItem>();
							for (int i = 0; i < len; i++) {
								JSONObject temp = (JSONObject) array.get(i);
								VideoItem dubBean = new VideoItem();
								dubBean.setBookID(temp.optString("book_id"));
								dubBean.setVideoID(temp.optString("section_id"));
								dubBean.setVideoName(temp.optString("section_name"));
								dubBean.setChapterID(temp.optString("chapter_id"));
								dubBean.setFilePath(temp.optString("chapter_name"));
								dubBean.setDownloadUrl(temp.optString("source_url"));
								
								list.add(dubBean);
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return list;
	}
}
