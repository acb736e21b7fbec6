// Stands in for the WeChat SDK's com.tencent.mm.sdk.openapi.WXAPIFactory (no registry serves the old SDK).
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {

    /** An api that accepts its registration; there is no WeChat app to reach. */
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return true;
            }
        };
    }
}
