/*
 * Builds the request URL for placing an order for one goods item by one user, and parses the
 * reply. submit returns the string produced by StringUtils.buildUrl from the endpoint path and the
 * signed parameter map; the response text is passed to parseResponse separately.
 */
package com.brimera.MicroClassPhone.goods.request;

import com.brimera.MicroClassPhone.main.ApiPaths;
import com.base.PreferenceHelper;
import com.net.http.RequestConfig;
import com.util.DateUtils;
import com.util.StringUtils;
import com.util.crypto.DigestUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新增订单接口调用 /goods/AddOrder
 */
public class AddOrderRequest {

	private RequestConfig appInfo;
	private String goodsId;
	private String userId;

	public AddOrderRequest(RequestConfig appInfo, String userId, String goodsId) {
		this.appInfo = appInfo;
		this.goodsId = goodsId;
		this.userId = userId;
	}

	/**
	 * 提交订单
	 */
	public String submit() {
		String url = ApiPaths.getBaseUrl() + "/goods/AddOrder";
		return StringUtils.buildUrl(url,buildParams());
	}

	private Map<String, String> buildParams() {
		// Without a RequestConfig, buildUrl receives null parameters.
		if (appInfo == null)
			return null;

		Map<String, String> params = new HashMap<String, String>();

		String currentTime = DateUtils.formatDateTime(new Date());

		// pkey is a digest of the timestamp plus the stored "sign" preference; the same time
		// string is also sent as the time parameter.
		String signContent = currentTime
				+ PreferenceHelper.getInstance().getString(("sign"));

		String pkey = DigestUtils.digest(signContent);

		params.put("goodid", goodsId);
		params.put("userid", userId);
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
	 * 解析订单提交结果
	 */
	public JSONObject parseResponse(String jsonstr) {
		// Returns null for empty input or malformed JSON; unlike GoodsDetailRequest.parseDetail,
		// the reply's code is not checked.
		if (StringUtils.isNotEmpty(jsonstr)) {
			try {
				return new JSONObject(jsonstr);
			} catch (JSONException ex) {
				ex.printStackTrace();
			}
		}

		return null;
	}
}
