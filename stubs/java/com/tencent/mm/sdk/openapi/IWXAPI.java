// Stands in for the WeChat SDK's com.tencent.mm.sdk.openapi.IWXAPI (no registry serves the old SDK).
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {

    boolean registerApp(String appId);
}
