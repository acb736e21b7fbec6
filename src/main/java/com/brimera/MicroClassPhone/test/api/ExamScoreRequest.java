/*
 * Packs a list of answered questions into signed form parameters for the ExamScore add endpoint
 * and parses the reply. The catalog and exam list requests fold their parameters into a URL, but
 * this request hands the URL and the parameter map back separately. The caller submits them and
 * then passes the response text to toJson. The result parameter is a JSON array string with one
 * object for each answer.
 */
package com.brimera.MicroClassPhone.test.api;

import com.brimera.MicroClassPhone.question.QuestionUserHistory;
import com.brimera.MicroClassPhone.main.ApiPaths;
import com.base.PreferenceHelper;
import com.net.http.RequestConfig;
import com.util.DateUtils;
import com.util.StringUtils;
import com.util.crypto.DigestUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 考试-章节测试
 */
public class ExamScoreRequest {
	private List<QuestionUserHistory> answers;
	private RequestConfig appInfo;

	public ExamScoreRequest(RequestConfig appInfo, List<QuestionUserHistory> answers) {
		this.answers = answers;
		this.appInfo = appInfo;
	}

	/**
	 * Returns null for an empty response or for text that does not parse. The exception is only
	 * printed.
	 */
	public JSONObject toJson(String response) {
		if (StringUtils.isNotEmpty(response)) {
			try {
				return new JSONObject(response);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public String buildUrl() {
		return ApiPaths.getBaseUrl() + "/ExamScore/add";
	}

	/**
	 * Returns null without appInfo. As in the other requests, pkey and time come from one
	 * timestamp.
	 */
	public Map<String, String> buildParams() {
		if (appInfo == null) {
			return null;
		}
		Map<String, String> params = new HashMap<String, String>();

		String timenow = DateUtils.formatDateTime(new Date());
		String key = timenow + PreferenceHelper.getInstance().getString("sign");
		String pkey = DigestUtils.digest(key);

		params.put("pkey", pkey);
		params.put("time", timenow);

		// [{"username":"","questionID":"","subjectID":"","editionID":"","catalog":"","answer":"","createTime":""}]
		params.put("result", answersJson());

		params.put("appVersion", appInfo.appVersion);
		params.put("appkey", appInfo.appKey);
		params.put("random", appInfo.random);
		return params;
	}

	/**
	 * subjectID is filled from getPosition, editionID from getUserId and answer from getResult,
	 * and the username is read from preferences for each answer. If a put fails, the error is
	 * printed and the partly filled object is still returned.
	 */
	private JSONObject answerToJson(QuestionUserHistory answer) {
		JSONObject jo = new JSONObject();
		try {
			jo.put("username", PreferenceHelper.getInstance().getString("username"));
			jo.put("questionID", answer.getQuestionId());
			jo.put("subjectID", answer.getPosition());
			jo.put("editionID", answer.getUserId());
			jo.put("catalog", answer.getCatalog());
			jo.put("answer", answer.getResult());
			jo.put("createTime", answer.getCreateTime());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jo;
	}

	/**
	 * A null or empty answer list gives an empty string, not "[]". Any exception while building
	 * the array also gives an empty string.
	 */
	private String answersJson() {
		if (answers != null && answers.size() > 0) {
			JSONArray array = new JSONArray();
			try {
				for (QuestionUserHistory item : answers) {
					array.put(answerToJson(item));
				}
			} catch (Exception e) {
				e.printStackTrace();
				return "";
			}
			return array.toString();
		} else {
			return "";
		}
	}
}
