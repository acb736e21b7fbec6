package com.brimera.MicroClassPhone.tool.cidian.api;

import com.brimera.MicroClassPhone.main.ApiPaths;
import com.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One look-up on the dictionary host: build() gives the GET URL, parse() the entry the reply
 * carries under "result".
 */
abstract class DictionaryRequest {

    private final String path;
    private final String word;

    DictionaryRequest(String path, String word) {
        this.path = path;
        this.word = word;
    }

    /**
     * The dictionary host followed by the look-up path, with the word as the "word" parameter.
     */
    public String build() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("word", word);
        return StringUtils.buildUrl(ApiPaths.getHost("dictionary_url") + path, params);
    }

    /**
     * The "result" object of a reply whose code is "200"; null for any other code, an empty or
     * unreadable body, or a reply without a result.
     */
    public JSONObject parse(String response) {
        if (StringUtils.isEmpty(response)) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(response);
            if ("200".equals(json.optString("code"))) {
                return json.optJSONObject("result");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
