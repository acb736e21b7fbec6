/*
 * Requests the question list for one catalog and edition and turns the JSON reply into answerable
 * question records. The parameters are signed the same way as the catalog request: a digest of the
 * formatted current time joined with the stored "sign" preference. parseExams maps each entry onto
 * a QuestionUserHistory and builds its option list from the question type. The picture goes in
 * through setAnswer, the type through setStatus, the correct answer through setNote and the
 * analysis text through setImageUrl. Every parsed question starts with result 2, which
 * TestActivity treats as unanswered.
 */
package com.brimera.MicroClassPhone.test.api;

import com.brimera.MicroClassPhone.question.QuestionItem;
import com.brimera.MicroClassPhone.question.QuestionUserHistory;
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

/**
 * 获取试题列表
 */
public class ExamListRequest {
    private RequestConfig appInfo;
    private String username;
    private String catalog;
    private String editionId;

    public ExamListRequest(RequestConfig appInfo, String username, String catalog, String editionId) {
        this.appInfo = appInfo;
        this.catalog = catalog;
        this.editionId = editionId;
        this.username = username;
    }

    /**
     * Joins the GetList path on the current base URL with buildParams(), which is null when
     * appInfo is null.
     */
    public String fetch() {
        return StringUtils.buildUrl(ApiPaths.getBaseUrl() + "/exam/GetList", buildParams());
    }

    /**
     * Returns null without appInfo. Each call reads the clock again, and pkey is computed from the
     * same timenow that is sent as "time".
     */
    private Map<String, String> buildParams() {
        if (appInfo == null) {
            return null;
        }
        Map<String, String> params = new HashMap<String, String>();

        String timenow = DateUtils.formatDateTime(new Date());
        String key = timenow + PreferenceHelper.getInstance().getString("sign");
        String pkey = DigestUtils.digest(key);

        params.put("time", timenow);
        params.put("editionId", editionId);
        params.put("catalog", catalog);
        params.put("username", username);
        params.put("pkey", pkey);
        params.put("appVersion", appInfo.appVersion);
        params.put("appkey", appInfo.appKey);
        params.put("random", appInfo.random);
        return params;
    }

    /**
     * Returns null rather than an empty list when the reply is empty, the code is not "200",
     * ExamList is empty or parsing fails. A missing ExamList makes getJSONArray throw into the
     * catch, which also leaves null.
     */
    public List<QuestionUserHistory> parseExams(String response) {
        List<QuestionUserHistory> exams = null;
        if (StringUtils.isNotEmpty(response)) {
            JSONObject jo;

            try {
                jo = new JSONObject(response);
                if (jo.optString("code").equals("200")) {
                    JSONArray examArray = jo.getJSONArray("ExamList");
                    if (examArray != null) {
                        int c = examArray.length();
                        if (c > 0) {
                            exams = new ArrayList<QuestionUserHistory>();
                            for (int i = 0; i < c; i++) {
                                JSONObject question = (JSONObject) examArray.get(i);
                                QuestionUserHistory exam = new QuestionUserHistory();
                                List<QuestionItem> options = new ArrayList<>();

                                exam.setQuestionId(question.optString("id"));

                                String q = question.optString("question");
                                // Only the first "右图" is replaced with "下图". A text that holds it
                                // twice keeps the second one, and both branches set the subject.
                                if (q.contains("右图")) {
                                    q = q.replaceFirst("右图", "下图");
                                    exam.setSubject(q);
                                } else {
                                    exam.setSubject(q);
                                }
                                exam.setAnswer(question.optString("question_pic"));//图片

                                // optInt returns 0 for a missing or non-numeric type. Such a
                                // question gets no options, and TestActivity labels status 0 as a
                                // fill-in question.
                                int type = question.optInt("question_type");
                                exam.setStatus(type);// 题目类型：1选择、2判断

                                // Options are added in A to D order and empty ones are skipped, so
                                // positions do not always match letters. If B is empty, C's text
                                // sits at index 1 and the list holds three items.
                                if (type == 1) {
                                    // 选择A B C D
                                    String a = question.optString("question_a");
                                    if (StringUtils.isNotEmpty(a)) {
                                        QuestionItem item1 = new QuestionItem();
                                        item1.setContent(a);
                                        options.add(item1);
                                    }
                                    String b = question.optString("question_b");
                                    if (StringUtils.isNotEmpty(b)) {
                                        QuestionItem item2 = new QuestionItem();
                                        item2.setContent(b);
                                        options.add(item2);
                                    }
                                    String c0 = question.optString("question_c");
                                    if (StringUtils.isNotEmpty(c0)) {
                                        QuestionItem item3 = new QuestionItem();
                                        item3.setContent(c0);
                                        options.add(item3);
                                    }
                                    String d = question.optString("question_d");
                                    if (StringUtils.isNotEmpty(d)) {
                                        QuestionItem item4 = new QuestionItem();
                                        item4.setContent(d);
                                        options.add(item4);
                                    }
                                } else if (type == 2) {
                                    // 模拟判断题
                                    QuestionItem item1 = new QuestionItem();
                                    // True/false options are built here, √ then ×, and are not
                                    // read from the reply.
                                    item1.setContent("√");
                                    options.add(item1);

                                    QuestionItem item2 = new QuestionItem();
                                    item2.setContent("×");
                                    options.add(item2);
                                }
                                // Types other than 1 and 2 get an empty list, not null.
                                exam.setItems(options);

                                exam.setNote(question.optString("answer"));// 正确答案
                                exam.setExplanation(question.optString("answer_pic"));// 答案解析图片
                                exam.setCatalog(question.optString("catalog"));
                                exam.setImageUrl(question.optString("analysis"));// 答案解析

                                // Result 2 marks the question as not yet answered. TestActivity
                                // counts only results 0 and 1 as answered and hides the result
                                // panel for anything else.
                                exam.setResult(2);

                                exams.add(exam);
                            }
                        }
                    }
                } else {
                    jo.getString("msg");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return exams;
    }
}
