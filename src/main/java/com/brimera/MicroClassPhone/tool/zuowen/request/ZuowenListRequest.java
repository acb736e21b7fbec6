/*
 * Builds the signed, paged GetBaseList query from name, grade, type and level filters, and turns
 * the reply's baseList array into ZuowenItem objects. The caller gets the URL from fetchList,
 * performs the request and passes the body to parseList. Filters and page are fixed at
 * construction, so each page or filter change needs a new instance.
 */
package com.brimera.MicroClassPhone.tool.zuowen.request;

import com.brimera.MicroClassPhone.main.ApiPaths;
import com.brimera.MicroClassPhone.tool.zuowen.model.ZuowenItem;
import com.base.PreferenceHelper;
import com.net.http.RequestConfig;
import com.util.crypto.DigestUtils;
import com.util.DateUtils;
import com.util.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZuowenListRequest {
	private RequestConfig account;
	private String name;
	private String gradeId;
	private String typeId;
	private String level;
	private int page;
	
	public ZuowenListRequest(RequestConfig account, String name, String gradeId, String typeId, String level, int page) {
		this.account = account;
		this.gradeId = gradeId;
		this.typeId = typeId;
		this.level = level;
		this.page = page;
		this.name = name;
	}

	/**
	 * Percent-encodes the values as UTF-8, so names can carry any
	 * characters.
	 */
	public String fetchList() {
		return StringUtils.buildUrl(ApiPaths.getServerUrl() + "/ZuoWen/GetBaseList", buildParams(), "UTF-8");
	}

	private Map<String, String> buildParams() {
		if (account == null)
			return null;

		Map<String, String> params = new HashMap<String, String>();
		String date = DateUtils.formatDateTime(new Date());
		params.put("pkey", DigestUtils.digest(date + PreferenceHelper.getInstance().getString("sign")));
		params.put("time", date);
		params.put("gradeid", gradeId);
		params.put("typeid", typeId);
		// wordid is always sent as an empty string; only the other filters come from the
		// constructor.
		params.put("wordid", "");
		params.put("level", level);
		// The page goes out as decimal text, so 3 becomes "3"; no range check is made here.
		params.put("page", String.valueOf(page));
		params.put("name", name);
		params.put("appVersion", account.appVersion);
		params.put("appkey", account.appKey);
		params.put("random", account.random);
		return params;
	}

	/**
	 * Returns null, not an empty list, for empty input, a non-200 code, an empty array or
	 * malformed JSON. Each baseList element must be a JSON object, since it is cast directly, and
	 * missing keys become empty strings.
	 */
	public List<ZuowenItem> parseList(String data) {
		List<ZuowenItem> fileList = null;
		if(StringUtils.isNotEmpty(data)){
			try{
				JSONObject json = new JSONObject(data);
				if(json.optString("code").equals("200")){
					JSONArray contentArray = json.optJSONArray("baseList");
					int len = contentArray.length();
					if (len > 0) {
						fileList = new ArrayList<ZuowenItem>();
						for (int i = 0; i < len; i++) {
							JSONObject o = (JSONObject) contentArray.get(i);
							ZuowenItem item = new ZuowenItem();
							item.setGradeId(o.optString("gradeid"));
							item.setTime(o.optString("time"));
							item.setName(o.optString("name"));
							item.setTypeId(o.optString("typeid"));
							item.setWriter(o.optString("writer"));
							item.setWordId(o.optString("wordid"));
							item.setZuowenId(o.optString("zuowenid"));
							fileList.add(item);
						}
					}
				}
			}catch(JSONException e){
				e.printStackTrace();
			}
		}
		
		return fileList;
	}
}
