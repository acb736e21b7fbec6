/*
 * Builds the signed request URL for the dictation catalog and turns the JSON reply into
 * ContentItem entries. requestCatalog calls buildParams, which reads the three values fixed in the
 * constructor plus the app details in config. parseCatalog works on its own and can be fed
 * whatever text the caller fetched from that URL.
 */
package com.brimera.MicroClassPhone.tool.tingxie;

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
import org.json.JSONObject;

/**
 * 请求目录数据Client
 *
 */
public class CatalogClient {
	private RequestConfig config;

	private String groupName;
	private String entryId;

	/**
	 * @param groupName
	 *            组名称
	 */
	public CatalogClient(RequestConfig config, String groupName, String entryId) {
		this.config = config;
		this.groupName = groupName;
		this.entryId = entryId;
	}

	/**
	 * 获取目录
	 * @return 响应字符串
	 */
	public String requestCatalog(){
		// buildParams yields null when no config was given, and then the URL goes without
		// parameters.
		return StringUtils.buildUrl(ApiPaths.getBaseUrl()+"/ting/mulu", buildParams());
	}
	
	/**
	 * 构建参数
	 */
	private Map<String, String> buildParams() {
		// With no config there are no app details to send, so no signature is built either.
		if (config == null)
			return null;

		Map<String, String> data = new HashMap<String, String>();
		
		// The one timestamp string is both hashed into pkey and sent as "time", so both always
		// carry the same value.
		String currentTime = DateUtils.formatDateTime(new Date());
		// The digest input is entryId, then groupName, then the time, joined with no separator.
		// Changing that order or adding a separator changes pkey.
		String pkey = DigestUtils.digest(entryId + groupName + currentTime);

		data.put("gname", groupName);
		data.put("eid", entryId);
		data.put("pkey", pkey);
		data.put("time", currentTime);
		
		data.put("appVersion", config.appVersion);
		data.put("appVersionCode", config.appVersionCode);
		data.put("packageName", config.packageName);
		data.put("appkey", config.appKey);
		data.put("random", config.random);
		
		return data;
	}
	
	/**
	 * 解析目录
	 */
	public List<ContentItem> parseCatalog(String XML) {
		// The result stays null when the code is not "200" or when anything throws before the list
		// is created.
		List<ContentItem> data = null;
		String code;
		try {
			JSONObject jsonResponse = new JSONObject(XML);
			// getString throws when "code" is absent, and the catch below turns that into a null
			// result.
			code = jsonResponse.getString("code");
			if (code != null && code.equals("200")) {
				 data = new ArrayList<ContentItem>();
				// If "mulu" is missing, array is null and the next line throws. The list has
				// already been created by then, so the caller gets it back empty.
				JSONArray array = jsonResponse.optJSONArray("mulu");
				int count = array.length();
				for (int i = 0; i < count; i++) {
					JSONObject o = (JSONObject) array.get(i);
					ContentItem item = new ContentItem();
					item.title = o.optString("title");
					item.page = o.optString("yema");
					data.add(item);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}

}
