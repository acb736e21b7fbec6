package com.net.http;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

/**
 * What HttpRequest reports to: OkHttp's two results, on OkHttp's thread, and upload progress,
 * posted to {@link #handler} on the main thread.
 */
public abstract class HttpCallbacks {

    /** Handler of the main thread. */
    static final Handler handler = new Handler(Looper.getMainLooper());

    public abstract void onFailure(Call call, IOException e);

    public abstract void onResponse(Call call, Response response) throws IOException;

    /**
     * Upload progress between 0 and 1 of total bytes. Does nothing unless overridden.
     */
    public void onProgress(float progress, long total) {
    }
}
