package com.brimera.MicroClassPhone.tool.cidian.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads one segment of a dictation result.
 */
public class SpeechResultParser {

    /**
     * Joins the best candidate of each word, e.g. {"sn":1,"ws":[{"cw":[{"w":"你"}]},{"cw":[{"w":"好"}]}]}
     * gives "你好". Unreadable JSON gives the words read before the fault.
     */
    public static String parse(String json) {
        StringBuilder text = new StringBuilder();
        try {
            JSONArray words = new JSONObject(json).getJSONArray("ws");
            for (int i = 0; i < words.length(); i++) {
                JSONArray candidates = words.getJSONObject(i).getJSONArray("cw");
                text.append(candidates.getJSONObject(0).getString("w"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return text.toString();
    }
}
