package com.net.http;

import java.util.Map;

/**
 * The app's HTTP calls: each builds one HttpRequest, tagged for cancelling, and enqueues it.
 */
public class HttpClient {

    /**
     * GET of a URL that already carries its parameters.
     */
    public static void execute(String url, String tag, HttpCallbacks callback) {
        new HttpRequest("GET", url, (Map<String, String>) null, null, tag, callback).enqueue();
    }

    /**
     * POST of params as form fields; null params send an empty form.
     */
    public static void post(String url, Map<String, String> params, String tag, HttpCallbacks callback) {
        new HttpRequest("POST", url, params, null, tag, callback).enqueue();
    }

    /**
     * POST of a URL that carries its parameters, with an empty form.
     */
    public static void post(String url, String tag, HttpCallbacks callback) {
        post(url, null, tag, callback);
    }
}
