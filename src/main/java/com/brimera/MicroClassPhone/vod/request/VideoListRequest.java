/*
 * Builds the signed request URL for a book's video list and turns the JSON reply into VideoItem
 * objects. The URL joins the base API path with the parameters from buildParams. parseVideoList is
 * applied to the body returned for that URL. The two share only the bookId field.
 */
package com.brimera.MicroClassPhone.vod.request;

import com.brimera.MicroClassPhone.data.download.VideoItem;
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
import org.json.JSONException;
import org.json.JSONObject;

public class VideoListRequest {

	private RequestConfig account;
	private String bookId;
	
	public VideoListRequest(RequestConfig account, String bookId){
		this.account = account;
		this.bookId = bookId;
	}
	
	public String requestVideoList(){
		String api = ApiPaths.getBaseUrl() + "/video/GetVideoByBookid";
		
		return StringUtils.buildUrl(api, buildParams());		
	}
	
	private Map<String, String> buildParams(){
		// Returns null when there is no account, so no parameters are built.
		if (account == null){
			return null;
		}
		
		Map<String, String> params = new HashMap<String, String>();
		
		String time = DateUtils.formatDateTime(new Date());
		
		// The pkey is a digest of the book id, the current formatted time and the stored sign
		// preference, in that order; the same time string is sent alongside it.
		String pkeyKeys = bookId + time + PreferenceHelper.getInstance().getString("sign");
		String pkey = DigestUtils.digest(pkeyKeys);
		
		params.put("time", time);	
		params.put("bookid", bookId);
		params.put("pkey", pkey);
		
		params.put("appVersion", account.appVersion);
		params.put("appkey", account.appKey);
		params.put("random", account.random);
		
		return params;
	}
	
	/**
	 * Returns null for empty input, a code other than "200", an empty productList or any
	 * JSONException. Otherwise it returns one item per array element, in array order, each tagged
	 * with this request's book id.
	 */
	public List<VideoItem> parseVideoList(String str){
		JSONObject json = null;
		List<VideoItem> videoList = null;
		
		if(StringUtils.isNotEmpty(str)){
			try {
				json = new JSONObject(str);
				// optString gives an empty string for a missing code, so the equals call below
				// cannot hit null.
				String code = json.optString("code");
				
				if(code.equals("200")){
					JSONArray productList = json.getJSONArray("productList");
					if (productList != null){
						int length = productList.length();
						
						if (length > 0){
							videoList = new ArrayList<VideoItem>();
							for (int i=0; i< length; i++){
								JSONObject video = (JSONObject) productList.get(i);
								VideoItem videoItem = new VideoItem();
								videoItem.setBookID(bookId);
								videoItem.setVideoID(video.optString("section_id"));
								videoItem.setVideoName(video.optString("section_name"));
								videoItem.setChapterID(video.optString("chapter_id"));
								// The chapter name goes into the item's file path field.
								videoItem.setFilePath(video.optString("chapter_name"));
								videoItem.setDownloadUrl(video.optString("video_url"));
								
								videoList.add(videoItem);
							}
						}
					}
				}else{
					json.getString("msg");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return videoList;
	}
}
