// Stands in for the WeChat SDK's com.tencent.mm.sdk.modelbase.BaseResp (no registry serves the old SDK).
package com.tencent.mm.sdk.modelbase;

/**
 * WeChat's answer to a request, handed to the app's IWXAPIEventHandler.
 */
public class BaseResp {

    public int errCode;
    public String errStr;
    public String transaction;

    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_COMM = -1;
        int ERR_USER_CANCEL = -2;
        int ERR_SENT_FAILED = -3;
        int ERR_AUTH_DENIED = -4;
    }
}
