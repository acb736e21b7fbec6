package com.net.http;

import android.text.TextUtils;

import b.aa;
import b.ak;
import b.m;
import b.n;
import b.r;

import com.brimera.MicroClassPhone.main.MyApplication;
import com.util.log.Logger;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ac;
import okhttp3.ad;
import okhttp3.ae;
import okhttp3.e;
import okhttp3.f;
import okhttp3.s;
import okhttp3.x;
import okhttp3.y;
import okhttp3.z;

/**
 * One HTTP call assembled entirely in the constructor from a method, a URL and one body form: form
 * params, a JSON string, a single file, a file list or a file map. enqueue only sends what was
 * built here.
 */
public class HttpRequest {

    private static final String TAG = "RequestUtil";
    /**
     * Static and created lazily by the first instance, so every request shares one client. The
     * cancel methods return at once until some request has been constructed.
     */
    private static z client;
    private ac.a_2 requestBuilder;
    private ac request;

    private HttpCallbacks callback;
    private String method;
    private String url;
    private String jsonBody;
    private File file;
    private List<File> files;
    private String fileKey;
    private Map<String, File> fileMap;
    private String mediaType;
    private Map<String, String> params;
    private Map<String, String> headers;
    private String tag;

    /**
     * Each package-private overload passes null for the body forms it does not use. The private
     * constructor picks the body from whichever are non-null.
     */
    HttpRequest(String method, String url, Map<String, String> params, Map<String, String> headers,
                String tag, HttpCallbacks callback) {
        this(method, url, null, null, null, null, null, null, params, headers, tag, callback);
    }

    HttpRequest(String method, String url, String jsonBody, Map<String, String> headers,
                String tag, HttpCallbacks callback) {
        this(method, url, jsonBody, null, null, null, null, null, null, headers, tag, callback);
    }

    HttpRequest(String method, String url, Map<String, String> params, File file, String fileKey,
                String mediaType, Map<String, String> headers, String tag, HttpCallbacks callback) {
        this(method, url, null, file, null, fileKey, null, mediaType, params, headers, tag, callback);
    }

    HttpRequest(String method, String url, Map<String, String> params, List<File> files,
                String fileKey, String mediaType, Map<String, String> headers, String tag, HttpCallbacks callback) {
        this(method, url, null, null, files, fileKey, null, mediaType, params, headers, tag, callback);
    }

    HttpRequest(String method, String url, Map<String, String> params, Map<String, File> fileMap,
                String mediaType, Map<String, String> headers, String tag, HttpCallbacks callback) {
        this(method, url, null, null, null, null, fileMap, mediaType, params, headers, tag, callback);
    }

    private HttpRequest(String method, String url, String jsonBody, File file,
                        List<File> files, String fileKey, Map<String, File> fileMap, String mediaType,
                        Map<String, String> params, Map<String, String> headers, String tag, HttpCallbacks callback) {

        this.method = method;
        this.url = url;
        this.jsonBody = jsonBody;
        this.file = file;
        this.files = files;
        this.fileKey = fileKey;
        this.fileMap = fileMap;
        this.mediaType = mediaType;
        this.params = params;
        this.headers = headers;

        this.callback = callback;
        this.tag = tag;
        if (client == null) {
            client = new z();
        }
        requestBuilder = new ac.a_2();
        // Any file argument takes precedence: the method string is not consulted, and jsonBody is
        // ignored.
        if (file != null || files != null || this.fileMap != null) {
            buildBody();
        } else {
            // A null method throws NullPointerException here. An unlisted method such as "HEAD"
            // attaches no body and leaves params unused.
            switch (this.method) {
                case "POST":
                    requestBuilder.a(buildRequestBody());
                    break;
                case "PUT":
                    requestBuilder.c(buildRequestBody());
                    break;
                case "DELETE":
                    requestBuilder.b(buildRequestBody());
                    break;
                // GET sends params in the URL, so this must run before the URL is handed to the
                // builder below.
                case "GET":
                    appendQueryParams();
                    break;
                default:
                    break;
            }
        }
        Logger.info(TAG, this.url);
        // Placed after the body branches because appendQueryParams rewrites this.url.
        requestBuilder.a(this.url);
        this.headers = new HashMap<String, String>();
        this.headers.put("User-Agent", MyApplication.channel);
        this.headers.put("Cache-Control", "no-cache");
        this.headers.put("Pragma", "no-cache");
        if (this.headers != null) {
            addHeaders();
        }
        // The cast selects the tag overload rather than the URL one
        requestBuilder.a((Object) tag);
        // Built once; every enqueue on this instance sends this same request object.
        request = requestBuilder.d();

    }


    /**
     * A call matches when tag.equals its stored tag, so the tag type needs a meaningful equals. A
     * null tag is ignored.
     */
    public static void cancelByTag(Object tag) {
        if (tag == null || client == null) {
            return;
        }
        for (e call : client.v().e()) {
            if (tag.equals(call.a().e())) {
                call.c();
                Logger.info(TAG, "取消队列请求Tag=" + tag);
            }
        }
        for (e call : client.v().f()) {
            if (tag.equals(call.a().e())) {
                call.c();
                Logger.info(TAG, "取消运行请求Tag=" + tag);
            }
        }
    }

    /**
     * Cancels every call in both lists, whatever its tag.
     */
    public static void cancelAll() {
        if (client == null) return;
        for (e call : client.v().e()) {
            call.c();
        }
        for (e call : client.v().f()) {
            call.c();
        }
    }

    /**
     * A non-empty jsonBody wins over params. A null or empty one falls back to form fields, and
     * with null params no fields are added.
     */
    private ad buildRequestBody() {

        if (!TextUtils.isEmpty(jsonBody)) {
            return ad.a(x.b("application/json; charset=utf-8"), jsonBody);
        }

        s.a_2 builder = new s.a_2();
        if (params != null) {
            for (String key : params.keySet()) {
                builder.a(key, params.get(key));
            }
        }
        return builder.a();
    }

    /**
     * Appends "k=v&" per entry, then drops the last character. For example, {a=1, b=2} turns "u"
     * into "u?a=1&b=2", in map iteration order. An empty map leaves only "?", which the substring
     * removes again.
     */
    private void appendQueryParams() {
        if (params != null) {
            url += "?";
            for (String key : params.keySet()) {
                url += key + "=" + params.get(key) + "&";
            }
            url = url.substring(0, url.length() - 1);
        }
    }

    /**
     * Only one file form is used, checked in this order. With a single file, params decide between
     * a raw body and a multipart body.
     */
    private void buildBody() {
        if (this.file != null) {
            if (this.params == null) {
                addSingleFile();
            } else {
                addFileWithParams();
            }
        } else if (this.files != null) {
            addFileList();
        } else if (this.fileMap != null) {
            addFileMap();
        }
    }

    /**
     * The file alone is the whole body, typed with mediaType. A file that does not exist leaves no
     * body attached.
     */
    private void addSingleFile() {
        if (this.file != null && this.file.exists()) {
            ad fileBody = ad.a(x.b(mediaType), file);
            requestBuilder.a(new ProgressRequestBody(fileBody, callback));
        }
    }

    /**
     * Form fields come before the file part, which is named fileKey and carries the file's own
     * name. This and addSingleFile are the only paths wrapped for progress reporting.
     */
    private void addFileWithParams() {
        if (this.params != null && this.file != null) {
            y.a_2 builder = new y.a_2();
            builder.a(y.e);
            for (String key : this.params.keySet()) {
                builder.a(key, this.params.get(key));
            }
            builder.a(this.fileKey, this.file.getName(), ad.a(x.b(mediaType), this.file));
            requestBuilder.a(new ProgressRequestBody(builder.a(), callback));
        }
    }

    /**
     * Every file goes under the same part name fileKey. This body is not wrapped, so no onProgress
     * calls are made.
     */
    private void addFileList() {
        if (files != null) {
            y.a_2 builder = new y.a_2();
            builder.a(y.e);
            if (params != null) {
                for (String key : params.keySet()) {
                    builder.a(key, params.get(key));
                }
            }
            for (File file : files) {
                builder.a(fileKey, file.getName(), ad.a(x.b(mediaType), file));
            }
            requestBuilder.a(builder.a());
        }
    }

    /**
     * Each map key becomes the part name. A null File value throws NullPointerException at
     * getName.
     */
    private void addFileMap() {
        if (fileMap != null) {
            y.a_2 builder = new y.a_2();
            builder.a(y.e);
            if (params != null) {
                for (String key : params.keySet()) {
                    builder.a(key, params.get(key));
                }
            }
            for (String key : fileMap.keySet()) {
                builder.a(key, fileMap.get(key).getName(), ad.a(x.b(mediaType), fileMap.get(key)));
            }
            requestBuilder.a(builder.a());
        }
    }

    private void addHeaders() {
        if (headers != null) {
            for (String key : headers.keySet()) {
                requestBuilder.b(key, headers.get(key));
            }
        }
    }


    /**
     * Both results are forwarded only when a callback was given. They are not posted to
     * HttpCallbacks.handler the way onProgress is. The returned call can be cancelled directly or
     * through cancelByTag.
     */
    public e enqueue() {
        e call = client.a(request);
        call.a(new f() {
            @Override
            public void a(e call, IOException e) {

                if (callback != null) {
                    callback.onFailure(call, e);
                }
            }

            @Override
            public void a(e call, ae response) throws IOException {

                if (callback != null) {
                    callback.onResponse(call, response);
                }
            }
        });
        return call;
    }

    // Wraps a request body and reports upload progress to the callback
    private static class ProgressRequestBody extends ad {

        private n bufferedSink;
        private final ad body;
        private HttpCallbacks callback;

        ProgressRequestBody(ad body, HttpCallbacks callback) {
            this.body = body;
            this.callback = callback;
        }

        /**
         * Both overrides delegate, so this wrapper reports exactly what the wrapped body reports.
         */
        @Override
        public x a() {
            return body.a();
        }

        @Override
        public long b() throws IOException {
            return body.b();
        }

        @Override
        public void a(n sink) throws IOException {
            if (bufferedSink == null) {
                this.bufferedSink = aa.a(countingSink(sink));
            }

            body.a(bufferedSink);
            // Flushing here makes the last written bytes pass through the counting wrapper before
            // this method returns.
            bufferedSink.flush();
        }

        private ak countingSink(n sink) {

            return new r(sink) {

                long bytesWritten = 0L;
                long contentLength = 0L;

                @Override
                public void a_(m source, long byteCount) throws IOException {

                    super.a_(source, byteCount);
                    // Length is read on the first chunk and then cached. If it comes back 0, it is
                    // asked again on each chunk.
                    if (contentLength == 0) {
                        contentLength = ProgressRequestBody.this.b();
                    }
                    bytesWritten += byteCount;

                    // For example, 512 of 2048 bytes gives 0.25.
                    final float progress = bytesWritten * 1.0f / contentLength;

                    // One post per chunk: progress is captured per chunk and delivered on the
                    // handler's thread rather than the writing thread.
                    HttpCallbacks.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onProgress(progress, contentLength);
                            }

                        }
                    });
                }
            };
        }
    }
}
