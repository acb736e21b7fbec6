/*
 * Builds the signed request URL that asks for one video's address, and extracts that address from
 * the JSON reply. The book, user, chapter and section ids given at construction all go into the
 * query. buildRequestUrl and parseVideoUrl share no other state.
 */
package com.brimera.MicroClassPhone.vod.request;

import com.brimera.MicroClassPhone.main.ApiPaths;
import com.base.PreferenceHelper;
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

public class VideoUrlRequest {

	private RequestConfig account;
	private String bookId;
	private String userId;
	private String chapterId;
	private String sectionId;
	
	public VideoUrlRequest(RequestConfig account, String bookId, String userId, String chapterId, String sectionId){
		this.account = account;
		this.bookId = bookId;
		this.userId = userId;
		this.chapterId = chapterId;
		this.sectionId = sectionId;
	}
	
	public String buildRequestUrl(){
		String api = ApiPaths.getBaseUrl() + "/file/getvideo";
		return StringUtils.buildUrl(api, buildParams());
	}
	
	private Map<String, String> buildParams(){
		// Returns null when there is no account.
		if (account == null){
			return null;
		}
		
		Map<String, String> params = new HashMap<String, String>();
		
		String time = DateUtils.formatDateTime(new Date());
		
		// Here the digest covers book id, user id, time and the stored sign preference, in that
		// order; the chapter and section ids are sent but not part of it.
		String pkeyKeys = bookId + userId + time + PreferenceHelper.getInstance().getString("sign");
		String pkey = DigestUtils.digest(pkeyKeys);
		
		params.put("time", time);
		params.put("bookid", bookId);
		params.put("sectionid", sectionId);
		params.put("chapterid", chapterId);
		params.put("userid", userId);
		params.put("pkey", pkey);
		
		params.put("appVersion", account.appVersion);
		params.put("appkey", account.appKey);
		params.put("random", account.random);
		
		return params;
	}
	
	/**
	 * Only the first element of the video array is read. A missing video_url there gives an empty
	 * string, because optString defaults to "". Empty input, a non-200 code, an empty array or a
	 * JSONException give null.
	 */
	public String parseVideoUrl(String str){
		JSONObject json = null;
		JSONObject object = null;
		String video_url = null;
		
		if(StringUtils.isNotEmpty(str)){
			try {
				json = new JSONObject(str);
				String code = json.optString("code");
				
				if(code.equals("200")){
					JSONArray video = json.getJSONArray("video");
					if (video != null && video.length() > 0){
						object = (JSONObject) video.get(0);
						if (object != null){
							video_url = object.optString("video_url");
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return video_url;
	}
}
