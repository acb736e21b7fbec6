/*
 * Builds the signed GetContent URL for one essay id and parses the JSON reply into a
 * ZuowenContent. fetchContent only returns the URL string; the caller performs the request and
 * hands the body to parseContent. With no RequestConfig, fetchContent returns an empty string.
 */
package com.brimera.MicroClassPhone.tool.zuowen.request;

import com.brimera.MicroClassPhone.main.ApiPaths;
import com.brimera.MicroClassPhone.tool.zuowen.model.ZuowenContent;
import com.base.PreferenceHelper;
import com.net.http.RequestConfig;
import com.util.crypto.DigestUtils;
import com.util.DateUtils;
import com.util.StringUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZuowenContentRequest {

	private RequestConfig account;
	private String id;
	
	public ZuowenContentRequest(RequestConfig account, String id) {
		this.account = account;
		this.id = id;
	}

	public String fetchContent() {
		Map<String, String> params = buildParams();
		if (params == null)
			return "";

		// buildParams runs again here, so the URL carries the time and pkey of this second call,
		// not those of the map checked above.
		return StringUtils.buildUrl(ApiPaths.getServerUrl() + "/ZuoWen/GetContent", buildParams());
	}

	private Map<String, String> buildParams() {
		if (account == null)
			return null;

		Map<String, String> params = new HashMap<String, String>();
		String date = DateUtils.formatDateTime(new Date());
		// pkey is the digest of the formatted current time followed by the stored "sign"
		// preference; time is sent alongside, so both must come from the same date value.
		params.put("pkey", DigestUtils.digest(date + PreferenceHelper.getInstance().getString("sign")));
		params.put("time", date);
		params.put("id", id);
		params.put("appVersion", account.appVersion);
		params.put("appkey", account.appKey);
		params.put("random", account.random);
		return params;
	}
	
	/**
	 * Returns null for empty input, a code other than "200", a missing or empty content array, or
	 * malformed JSON. Otherwise only the first array element is read, and a missing key becomes an
	 * empty string through optString.
	 */
	public ZuowenContent parseContent(String data) {
		ZuowenContent content = null;
		if(StringUtils.isNotEmpty(data)){
			try{
				JSONObject json = new JSONObject(data);
				if(json.optString("code").equals("200")){
					JSONArray contentArray = json.optJSONArray("content");
					if (contentArray != null && contentArray.length() > 0) {
						JSONObject fileJson = (JSONObject) contentArray.get(0);
						content = new ZuowenContent();
						content.setId(fileJson.optString("id"));
						content.setContent(fileJson.optString("content"));
						content.setComment(fileJson.optString("comment"));
						content.setSchool(fileJson.optString("school"));
						content.setTeacher(fileJson.optString("teacher"));
					}
				}
			}catch(JSONException e){
				e.printStackTrace();
			}
		}
		return content;
	}
}
