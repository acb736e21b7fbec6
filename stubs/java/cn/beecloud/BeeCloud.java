// Stands in for the BeeCloud payment SDK's cn.beecloud.BeeCloud (no registry serves it; a billing
// service is not rebuilt): it keeps the app's settings and nothing else.
package cn.beecloud;

public class BeeCloud {

    static boolean sandbox;
    static String appId;
    static String appSecret;

    public static void setSandbox(boolean sandbox) {
        BeeCloud.sandbox = sandbox;
    }

    public static void setAppIdAndSecret(String appId, String appSecret) {
        BeeCloud.appId = appId;
        BeeCloud.appSecret = appSecret;
    }
}
