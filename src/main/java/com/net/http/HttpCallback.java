package com.net.http;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Reads the response body as a string and hands the result to the caller on the main thread: the
 * body to onSuccess, or the failure to onFailure. A cancelled call fails with call.isCanceled()
 * true; an HTTP status other than 2xx fails too.
 */
public abstract class HttpCallback extends HttpCallbacks {

    public abstract void onSuccess(String response);

    public abstract void onFailure(Call call, Exception e);

    @Override
    public void onFailure(final Call call, final IOException e) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onFailure(call, (Exception) e);
            }
        });
    }

    @Override
    public void onResponse(Call call, Response response) {
        try (ResponseBody body = response.body()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }
            final String result = body.string();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onSuccess(result);
                }
            });
        } catch (IOException e) {
            onFailure(call, e);
        }
    }
}
