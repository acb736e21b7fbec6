/*
 * Builds the signed URL for one page of the goods list filtered by subject, grade and type, and
 * parses the reply into ResourceInfo items. fetch returns the string from StringUtils.buildUrl;
 * parseList always returns a map with "code", "msg" and "goodsList" keys, whose list feeds
 * BookAdapter.
 */
package com.brimera.MicroClassPhone.goods.request;

import com.brimera.MicroClassPhone.resource.ResourceInfo;
import com.brimera.MicroClassPhone.main.ApiPaths;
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

/**
 * 获取商品列表接口请求 /goods/GetGoodsList
 */
public class GoodsListRequest {
	private RequestConfig appInfo;
	private String subjectId;
	private String gradeId;
	private String typeId;
	private String userId;
	private int page;

	public GoodsListRequest(RequestConfig appInfo, String subjectId,
			String gradeId, String typeId, String userId, int page) {
		this.appInfo = appInfo;
		this.subjectId = subjectId;
		this.gradeId = gradeId;
		this.typeId = typeId;
		this.userId = userId;
		this.page = page;
	}

	public String fetch() {
		String url = ApiPaths.getBaseUrl() + "/goods/GetGoodsList";
		return StringUtils.buildUrl(url,buildParams());
	}

	/**
	 * Without a RequestConfig, buildUrl receives null parameters.
	 */
	private Map<String, String> buildParams() {
		if (appInfo == null)
			return null;

		Map<String, String> params = new HashMap<String, String>();

		String currentTime = DateUtils.formatDateTime(new Date());

		// Only subjectId, gradeId, the timestamp and the stored "sign" preference go into the
		// digest; typeId, userId and page are sent unsigned.
		String signContent = subjectId + gradeId + currentTime
				+ PreferenceHelper.getInstance().getString(("sign"));

		String pkey = DigestUtils.digest(signContent);

		params.put("subjectID", subjectId);
		params.put("gradeID", gradeId);
		params.put("typeid", typeId);
		// Fixed value sent with every list request.
		params.put("sellflag", "1");
		params.put("uid", userId);
		params.put("page", String.valueOf(page));
		params.put("pkey", pkey);
		params.put("time", currentTime);

		params.put("appVersion", appInfo.appVersion);
		params.put("appVersionCode", appInfo.appVersionCode);
		params.put("packageName", appInfo.packageName);
		params.put("appkey", appInfo.appKey);
		params.put("random", appInfo.random);

		return params;
	}

	/**
	 * 解析商品列表
	 */
	public Map<String, Object> parseList(String jsonstr) {
		// goodsList is never null: on any failure it stays empty or partly filled.
		Map<String, Object> map = new HashMap<String, Object>();
		List<ResourceInfo> bookTdList = new ArrayList<ResourceInfo>();
		String code = null;
		String msg = null;
		try {
			JSONObject recordObj = new JSONObject(jsonstr);
			// getString throws when code is absent; the catch below then leaves code null.
			code = recordObj.getString("code");
			if (code != null && code.equals("200")) {
				JSONArray bookListJson = recordObj.getJSONArray("goodsList");
				int length = bookListJson.length();
				for (int i = 0; i < length; i++) {
					// Field mapping: gname becomes editionId (BookAdapter shows its bracketed
					// part), gcover_url the cover url, gid the bookId, and gsale_price the title
					// that BookAdapter shows as the price.
					JSONObject jsonObject = (JSONObject) bookListJson.get(i);
					ResourceInfo bookTd = new ResourceInfo();
					bookTd.setEditionId(jsonObject.optString("gname"));
					bookTd.setUrl(jsonObject.optString("gcover_url"));
					bookTd.setBookId(jsonObject.optString("gid"));
					bookTd.setTitle(jsonObject.optString("gsale_price"));
					bookTdList.add(bookTd);
				}
			} else {
				// msg is read only for a non-200 code; on success it stays null.
				msg = recordObj.getString("msg");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		map.put("code", code);
		map.put("msg", msg);
		map.put("goodsList", bookTdList);
		return map;
	}

}
