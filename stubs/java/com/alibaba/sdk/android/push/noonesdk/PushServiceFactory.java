// Stands in for Alibaba's push SDK com.alibaba.sdk.android.push.noonesdk.PushServiceFactory (not served
// by a registry).
package com.alibaba.sdk.android.push.noonesdk;

import com.alibaba.sdk.android.push.CloudPushService;

public class PushServiceFactory {

    private static final CloudPushService service = new CloudPushService();

    public static CloudPushService getCloudPushService() {
        return service;
    }
}
