/*
 * Builds the signed URL that lists one user's dub recordings for a book, keyed by mobile number,
 * and converts the reply into VideoDraft objects. fetch() returns the URL; the response body is
 * then passed to parseUserList.
 */
package com.brimera.MicroClassPhone.dub.request;

import com.brimera.MicroClassPhone.dubbing.VideoDraft;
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

public class UserListRequest {

	private RequestConfig config;
	private String mobile;
	private String bookId;
	
	public UserListRequest(RequestConfig config, String mobile, String bookId) {
		this.config = config;
		this.mobile = mobile;
		this.bookId = bookId;
	}
	
	public String fetch() {
		String url = ApiPaths.getBaseUrl() + "/dub/GetUserList";
		Map<String, String> params = buildParams();
		return StringUtils.buildUrl(url, params);
	}
	
	private Map<String, String> buildParams() {
		if (config == null)
			return null;
		Map<String, String> params = new HashMap<String, String>();
		String timeNow = DateUtils.formatDateTime(new Date());
		// The signed string is mobile + time + stored "sign"; the timeNow string is reused both in
		// the digest and in the "time" parameter, so they always match. The book id is sent but
		// not signed.
		String key = timeNow + com.base.PreferenceHelper.getInstance().getString("sign");
		String pkey = DigestUtils.digest(mobile + key);
		params.put("time", timeNow);
		params.put("mobile", mobile);
		params.put("bookid", this.bookId);
		params.put("pkey", pkey);
		params.put("appVersion", config.appVersion);
		params.put("appkey", config.appKey);
		params.put("random", config.random);
		
		return params;
	}
	
	public List<VideoDraft> parseUserList(String result) {
		// Null, not an empty list, comes back on a blank body, a code other than "200", a missing
		// "list" key (its JSONException is caught) or an empty array.
		List<VideoDraft> list = null;
		if (StringUtils.isNotEmpty(result)) {
			try {
				JSONObject root = new JSONObject(result);
				if (root.optString("code").equals("200")) {
					JSONArray array = root.getJSONArray("list");
					if (array != null) {
						int len = array.length();
						if (len > 0) {
							list = new ArrayList<VideoDraft>();
							for (int i = 0; i < len; i++) {
								JSONObject temp = (JSONObject) array.get(i);
								// Each array element must be a JSON object; otherwise the cast
								// throws ClassCastException, which this method does not catch.
								VideoDraft dubBean = new VideoDraft();
								dubBean.setBookID(temp.optString("book_id"));
								
								dubBean.setVideoID(temp.optString("section_id"));
                                dubBean.setVideoName(temp.optString("section_name"));									
								
								dubBean.setChapterName(temp.optString("chapter_name"));
								dubBean.setChapterID(temp.optString("chapter_id"));
								
								
								// A missing or non-numeric "score" becomes NaN via optDouble,
								// while missing string fields become empty strings.
								dubBean.setScore(temp.optDouble("score"));
								dubBean.setScoreDetail(temp.optString("summary"));
								
								dubBean.setCreateTime(temp.optString("createtime"));
								// The recording URL is kept in recordUrl.
								dubBean.setRecordUrl(temp.optString("record_url"));
								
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
