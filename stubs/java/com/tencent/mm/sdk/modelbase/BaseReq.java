// Stands in for the WeChat SDK's com.tencent.mm.sdk.modelbase.BaseReq (no registry serves the old SDK).
package com.tencent.mm.sdk.modelbase;

/**
 * A request the app hands to WeChat; the response carries its transaction back.
 */
public abstract class BaseReq {

    public String transaction;

    /** False when WeChat would refuse the request as it stands. */
    public abstract boolean checkArgs();
}
