package com.net.http;

/**
 * The app's own values sent with every request, made by MyApplication.getAppInfo.
 */
public class RequestConfig {

    public String appVersion;
    public String appVersionCode;
    public String packageName;
    /** Sent as the "appkey" parameter. */
    public String appKey;
    /** The value the caller passed to getAppInfo. */
    public String random;
    /** Set by the login request. */
    public String deviceId;
    /** Set by the register request. */
    public String appInfo;
}
