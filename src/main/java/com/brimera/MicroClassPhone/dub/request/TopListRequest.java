/*
 * Builds the signed URL for a section's ranking of dub recordings and maps the reply into
 * DubRecord objects in server order. fetch() yields the URL; the response body then goes to
 * parseTopList.
 */
package com.brimera.MicroClassPhone.dub.request;

import com.brimera.MicroClassPhone.dub.model.DubRecord;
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

public class TopListRequest {

	private RequestConfig config;
	private String bookId;
	private String chapterId;
	private String sectionId;
	
	public TopListRequest(RequestConfig config, String bookId, String chapterId, String sectionId) {
		this.config = config;
		this.bookId = bookId;
		this.chapterId = chapterId;
		this.sectionId = sectionId;
	}

	public String fetch() {
		String url = ApiPaths.getBaseUrl() + "/dub/toplist";
		Map<String, String> params = buildParams();
		return StringUtils.buildUrl(url, params);
	}
	
	private Map<String, String> buildParams() {
		if (config == null)
			return null;
		Map<String, String> params = new HashMap<String, String>();
		String timeNow = DateUtils.formatDateTime(new Date());
		// Unlike the catalog and source-url requests, the book id is not part of the signed string
		// here: pkey covers only the time and the stored "sign" preference.
		String key = timeNow + com.base.PreferenceHelper.getInstance().getString("sign");
		String pkey = DigestUtils.digest(key);
		params.put("time", timeNow);
		params.put("bookid", this.bookId);
		params.put("chapterid", this.chapterId);
		params.put("sectionid", this.sectionId);
		params.put("pkey", pkey);
		params.put("appVersion", config.appVersion);
		params.put("appkey", config.appKey);
		params.put("random", config.random);
		
		return params;
	}
	
	public List<DubRecord> parseTopList(String result) {
		// Returns null rather than an empty list when the body is blank, code is not "200", or
		// "list" is missing or holds no entries.
		List<DubRecord> list = null;
		if (StringUtils.isNotEmpty(result)) {
			try {
				JSONObject root = new JSONObject(result);
				if (root.optString("code").equals("200")) {
					JSONArray array = root.getJSONArray("list");
					if (array != null) {
						int len = array.length();
						if (len > 0) {
							list = new ArrayList<DubRecord>();
							for (int i = 0; i < len; i++) {
								JSONObject temp = (JSONObject) array.get(i);
								DubRecord topBean = new DubRecord();
								topBean.id = temp.optString("id");
								topBean.userId = temp.optString("userid");
								topBean.mobile = temp.optString("mobile");
								topBean.nickName = temp.optString("unick_name");
								// optDouble gives NaN when "score" is absent or not numeric, so
								// consumers may see NaN rather than 0.
								topBean.score = temp.optDouble("score");
								// position is the zero-based index in the returned array, so the
								// first entry gets 0; ranking order is whatever the server sent.
								topBean.position = i;
								topBean.recordUrl = temp.optString("record_url");
								topBean.createTime = temp.optString("createtime");

								list.add(topBean);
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
