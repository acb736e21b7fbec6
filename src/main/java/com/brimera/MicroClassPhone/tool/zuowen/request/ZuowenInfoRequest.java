/*
 * Builds the signed GetInfo URL for a type id, encoding values as UTF-8, and checks the status
 * code of the server's reply. parseInfo hands back the raw body rather than a model object, so
 * callers parse it themselves.
 */
package com.brimera.MicroClassPhone.tool.zuowen.request;

import com.brimera.MicroClassPhone.main.ApiPaths;
import com.base.PreferenceHelper;
import com.net.http.RequestConfig;
import com.util.crypto.DigestUtils;
import com.util.DateUtils;
import com.util.StringUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ZuowenInfoRequest {
	private RequestConfig account;
	private String typeId;
	
	public ZuowenInfoRequest(RequestConfig user, String typeId) {
		this.account = user;
		this.typeId = typeId;
	}

	public String fetchInfo() {
		return StringUtils.buildUrl(ApiPaths.getServerUrl() + "/ZuoWen/GetInfo", buildParams(), "UTF-8");
	}

	private Map<String, String> buildParams() {
		if (account == null)
			return null;

		Map<String, String> params = new HashMap<String, String>();
		String date = DateUtils.formatDateTime(new Date());
		params.put("pkey", DigestUtils.digest(date + PreferenceHelper.getInstance().getString("sign")));
		params.put("time", date);
		params.put("typeid", this.typeId);
		params.put("appVersion", account.appVersion);
		params.put("appkey", account.appKey);
		params.put("random", account.random);
		return params;
	}
	
	/**
	 * Returns null when a code other than "200" is present. A "200" reply comes back unchanged. An
	 * empty body, or one that is not valid JSON, also comes back unchanged, because the catch
	 * leaves data as it was.
	 */
	public String parseInfo(String data) {
		if(StringUtils.isNotEmpty(data)){
			try{
				JSONObject json = new JSONObject(data);
				if(!json.optString("code").equals("200")){
					data = null;
				}
			}catch(JSONException e){
				e.printStackTrace();
			}
		}
		
		return data;
	}

}
