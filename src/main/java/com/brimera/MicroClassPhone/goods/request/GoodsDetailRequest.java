/*
 * Builds the signed URL for fetching one goods item's details for a user, and validates the reply.
 * fetch returns the string from StringUtils.buildUrl; parseDetail turns the response text into a
 * JSONObject only when its code is "200".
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
 * 获取商品详情接口请求 // /goods/GetGoodsDetail
 */
public class GoodsDetailRequest {
	private RequestConfig appInfo;
	private String goodsId;
	private String userId;

	public GoodsDetailRequest(RequestConfig appInfo, String goodsId, String userId) {
		this.appInfo = appInfo;
		this.goodsId = goodsId;
		this.userId = userId;
	}

	public String fetch() {
		String url = ApiPaths.getBaseUrl() + "/goods/GetGoodsDetail";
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

		// The digest covers userId, goodsId, the timestamp and the stored "sign" preference, in
		// that order. Parameter names here (uid, goodsID) differ from AddOrderRequest's, and fewer
		// app fields are sent.
		String signContent = userId + goodsId + currentTime
				+ PreferenceHelper.getInstance().getString(("sign"));

		String pkey = DigestUtils.digest(signContent);

		params.put("uid", userId);
		params.put("goodsID", goodsId);
		params.put("pkey", pkey);
		params.put("time", currentTime);

		params.put("appVersion", appInfo.appVersion);
		params.put("appkey", appInfo.appKey);
		params.put("random", appInfo.random);

		return params;
	}

	/**
	 * 解析商品信息
	 */
	public JSONObject parseDetail(String jsonstr) {
		try {
			JSONObject cmdresult = new JSONObject(jsonstr);

			// 验证返回代码
			String code = cmdresult.optString("code");
			// optString gives "" for a missing code and converts a numeric 200 to "200", so only a
			// code equal to "200" returns the object; anything else returns null.
			if (code == null || !"200".equals(code))
				return null;

			return cmdresult;
		} catch (JSONException ex) {
			ex.printStackTrace();
		}

		return null;
	}
}
