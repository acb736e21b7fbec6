/*
 * Builds one OkHttp request per instance and sends it through a single OkHttpClient shared by
 * every instance, created lazily by the first constructor that runs. The constructor does all the
 * work: it picks a multipart or raw-file upload when any file argument is set, and otherwise a
 * JSON or form body (POST, PUT, DELETE) or URL query parameters (GET). It then fixes the URL,
 * merges default and caller headers and stores the tag, so enqueue only has to hand the finished
 * Request to the client. The static cancel methods find calls on the shared client's dispatcher,
 * matching the tag given here. Single-file uploads are wrapped so that upload progress reaches the
 * callback.
 */
package com.net.http;

import android.net.Uri;
import android.text.TextUtils;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

import com.brimera.MicroClassPhone.main.MyApplication;
import com.util.log.Logger;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpRequest {

    private static final String TAG = "RequestUtil";
    /**
     * Static and shared by every instance; stays null until the first HttpRequest is constructed,
     * which the cancel methods check for.
     */
    private static OkHttpClient client;
    /**
     * Mutated by the private build helpers during construction only; each instance owns its own
     * builder.
     */
    private Request.Builder requestBuilder;
    private Request request;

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
     * Each package-private constructor fills one request shape and passes null for the others, so
     * at most one of jsonBody, file, files or fileMap is non-null.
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

    /**
     * The switch below reads this.method, so a null method throws NullPointerException before the
     * request is built.
     */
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
            client = new OkHttpClient();
        }
        requestBuilder = new Request.Builder();
        // File arguments take precedence over the method: every upload path in buildBody uses
        // post, whatever method was given.
        if (file != null || files != null || this.fileMap != null) {
            buildBody();
        } else {
            switch (this.method) {
                case "POST":
                    requestBuilder.post(buildRequestBody());
                    break;
                case "PUT":
                    requestBuilder.put(buildRequestBody());
                    break;
                case "DELETE":
                    requestBuilder.delete(buildRequestBody());
                    break;
                // GET only rewrites this.url; that is why the URL is applied to the builder after
                // this switch and not before.
                case "GET":
                    appendQueryParams();
                    break;
                // Any other method adds no body and no query, so the builder keeps its default
                // method.
                default:
                    break;
            }
        }
        Logger.info(TAG, this.url);
        requestBuilder.url(this.url);
        // The field is replaced by a fresh map of defaults, and the caller's map is merged into it
        // afterwards. A caller entry such as Cache-Control=max-age=60 therefore overrides the
        // default no-cache value.
        this.headers = new HashMap<String, String>();
        this.headers.put("User-Agent", MyApplication.channel);
        this.headers.put("Cache-Control", "no-cache");
        this.headers.put("Pragma", "no-cache");
        if (headers != null) {
            this.headers.putAll(headers);
        }
        addHeaders();
        // The cast selects tag(Object), the tag that cancelByTag reads back
        requestBuilder.tag((Object) tag);
        request = requestBuilder.build();

    }


    /**
     * Matches with tag.equals against the tag stored by the constructor, so any number of queued
     * and running calls sharing an equal tag are cancelled. Nothing happens if no request has been
     * constructed yet.
     */
    public static void cancelByTag(Object tag) {
        if (tag == null || client == null) {
            return;
        }
        for (Call call : client.dispatcher().queuedCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
                Logger.info(TAG, "取消队列请求Tag=" + tag);
            }
        }
        for (Call call : client.dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
                Logger.info(TAG, "取消运行请求Tag=" + tag);
            }
        }
    }

    /**
     * Cancels every call on the shared client, whichever instance created it.
     */
    public static void cancelAll() {
        if (client == null) return;
        for (Call call : client.dispatcher().queuedCalls()) {
            call.cancel();
        }
        for (Call call : client.dispatcher().runningCalls()) {
            call.cancel();
        }
    }

    /**
     * A non-empty jsonBody wins over params. A null or empty jsonBody falls back to a form body,
     * which has no fields when params is null.
     */
    private RequestBody buildRequestBody() {

        if (!TextUtils.isEmpty(jsonBody)) {
            return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonBody);
        }

        FormBody.Builder builder = new FormBody.Builder();
        if (params != null) {
            for (String key : params.keySet()) {
                builder.add(key, params.get(key));
            }
        }
        return builder.build();
    }

    /**
     * Appends "k=v&" per entry, each encoded, then drops the last character. For example,
     * {a=1, b=x y} turns "u" into "u?a=1&b=x%20y", in map iteration order, and "u?c=3" into
     * "u?c=3&a=1&b=x%20y". An empty map leaves only "?" or "&", which the substring removes again.
     */
    private void appendQueryParams() {
        if (params != null) {
            url += url.contains("?") ? "&" : "?";
            for (String key : params.keySet()) {
                url += Uri.encode(key) + "=" + Uri.encode(params.get(key)) + "&";
            }
            url = url.substring(0, url.length() - 1);
        }
    }

    /**
     * A single file with no params is sent as the raw body. With params, or as a list or map,
     * files go into a multipart form. Only one branch runs, in the order file, files, fileMap.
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
     * When the file does not exist, no body is set, so the request keeps the builder's default
     * method.
     */
    private void addSingleFile() {
        if (this.file != null && this.file.exists()) {
            RequestBody fileBody = RequestBody.create(MediaType.parse(mediaType), file);
            requestBuilder.post(new ProgressRequestBody(fileBody, callback));
        }
    }

    /**
     * Form fields come first, then one part named by fileKey whose filename is the file's own
     * name.
     */
    private void addFileWithParams() {
        if (this.params != null && this.file != null) {
            MultipartBody.Builder builder = new MultipartBody.Builder();
            builder.setType(MultipartBody.FORM);
            for (String key : this.params.keySet()) {
                builder.addFormDataPart(key, this.params.get(key));
            }
            builder.addFormDataPart(this.fileKey, this.file.getName(), RequestBody.create(MediaType.parse(mediaType), this.file));
            requestBuilder.post(new ProgressRequestBody(builder.build(), callback));
        }
    }

    /**
     * Every file is added under the same fileKey, in list order. This body is not wrapped, so no
     * progress is reported.
     */
    private void addFileList() {
        if (files != null) {
            MultipartBody.Builder builder = new MultipartBody.Builder();
            builder.setType(MultipartBody.FORM);
            if (params != null) {
                for (String key : params.keySet()) {
                    builder.addFormDataPart(key, params.get(key));
                }
            }
            for (File file : files) {
                builder.addFormDataPart(fileKey, file.getName(), RequestBody.create(MediaType.parse(mediaType), file));
            }
            requestBuilder.post(builder.build());
        }
    }

    /**
     * Each map key becomes the part name for its file. All files share one mediaType, and no
     * progress is reported.
     */
    private void addFileMap() {
        if (fileMap != null) {
            MultipartBody.Builder builder = new MultipartBody.Builder();
            builder.setType(MultipartBody.FORM);
            if (params != null) {
                for (String key : params.keySet()) {
                    builder.addFormDataPart(key, params.get(key));
                }
            }
            for (String key : fileMap.keySet()) {
                builder.addFormDataPart(key, fileMap.get(key).getName(), RequestBody.create(MediaType.parse(mediaType), fileMap.get(key)));
            }
            requestBuilder.post(builder.build());
        }
    }

    /**
     * Uses addHeader, so each entry of the merged map becomes one header line.
     */
    private void addHeaders() {
        if (headers != null) {
            for (String key : headers.keySet()) {
                requestBuilder.addHeader(key, headers.get(key));
            }
        }
    }


    /**
     * Returns the Call so that the caller can cancel it directly. Both callbacks are forwarded
     * as-is on OkHttp's own threads and are skipped when callback is null.
     */
    public Call enqueue() {
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                if (callback != null) {
                    callback.onFailure(call, e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                if (callback != null) {
                    callback.onResponse(call, response);
                }
            }
        });
        return call;
    }

    // Wraps a request body and reports upload progress to the callback
    private static class ProgressRequestBody extends RequestBody {

        /**
         * Created on the first writeTo and reused afterwards, so it wraps the sink passed to that
         * first call.
         */
        private BufferedSink bufferedSink;
        private final RequestBody body;
        private HttpCallbacks callback;

        ProgressRequestBody(RequestBody body, HttpCallbacks callback) {
            this.body = body;
            this.callback = callback;
        }

        @Override
        public MediaType contentType() {
            return body.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            return body.contentLength();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            if (bufferedSink == null) {
                this.bufferedSink = Okio.buffer(countingSink(sink));
            }

            body.writeTo(bufferedSink);
            // The body writes into the buffered wrapper, so without this flush the last buffered
            // bytes would not reach OkHttp's sink before writeTo returns.
            bufferedSink.flush();
        }

        /**
         * Forwards every write unchanged and then reports cumulative progress.
         */
        private Sink countingSink(BufferedSink sink) {

            return new ForwardingSink(sink) {

                long bytesWritten = 0L;
                long contentLength = 0L;

                @Override
                public void write(Buffer source, long byteCount) throws IOException {

                    super.write(source, byteCount);
                    // The length is read on the first write and kept in this field.
                    if (contentLength == 0) {
                        contentLength = ProgressRequestBody.this.contentLength();
                    }
                    bytesWritten += byteCount;

                    // Progress is cumulative. For a 1000-byte body written as 400 then 600 bytes,
                    // it reports 0.4 and then 1.0.
                    final float progress = bytesWritten * 1.0f / contentLength;

                    // The value is captured per write and posted as a Runnable through
                    // HttpCallbacks.handler, so onProgress runs on that handler's thread rather
                    // than on the upload thread.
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
