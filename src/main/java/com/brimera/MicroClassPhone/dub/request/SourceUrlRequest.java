/*
 * Builds the signed request URL for one section's media source and pulls that source URL out of
 * the reply. Call fetch() for the URL, then give the response body to parseSourceUrl.
 */
package com.brimera.MicroClassPhone.dub.request;

import com.brimera.MicroClassPhone.main.ApiPaths;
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

public class SourceUrlRequest {

	private RequestConfig config;
	private String bookId;
	private String chapterId;
	private String sectionId;

	public SourceUrlRequest(RequestConfig config, String bookId, String chapterId, String sectionId) {
		this.config = config;
		this.bookId = bookId;
		this.chapterId = chapterId;
		this.sectionId = sectionId;
	}

	public String fetch() {
		String url = ApiPaths.getBaseUrl() + "/dub/getsourceurl";
		Map<String, String> params = buildParams();
		return StringUtils.buildUrl(url, params);
	}

	private Map<String, String> buildParams() {
		if (config == null)
			return null;
		Map<String, String> params = new HashMap<String, String>();
		String timeNow = DateUtils.formatDateTime(new Date());
		// Only book id, time and the stored "sign" preference are signed; chapter and section ids
		// are sent unsigned.
		String key = this.bookId + timeNow + com.base.PreferenceHelper.getInstance().getString("sign");
		String pkey = DigestUtils.digest(key);
		params.put("time", timeNow);
		params.put("bookid", this.bookId);
		params.put("sectionid", this.sectionId);
		params.put("chapterid", this.chapterId);
		params.put("pkey", pkey);
		params.put("appVersion", config.appVersion);
		params.put("appkey", config.appKey);
		params.put("random", config.random);
		return params;
	}

	public String parseSourceUrl(String result) {
		// Null for a blank body, a code other than "200", or a missing or empty "list"; only the
		// first list entry is read, and if it has no "source_url" optString yields an empty string
		// instead.
		String sourceUrl = null;
		if (StringUtils.isNotEmpty(result)) {
			try {
				JSONObject root = new JSONObject(result);
				if (root.optString("code").equals("200")) {
					JSONArray array = root.getJSONArray("list");
					if (array != null) {
						if (array.length() > 0) {
							JSONObject obj = (JSONObject) array.get(0);
							if (obj != null) {
								sourceUrl = obj.optString("source_url");
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return sourceUrl;
	}
}
