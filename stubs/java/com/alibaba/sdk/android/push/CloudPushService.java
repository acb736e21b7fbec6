// Stands in for Alibaba's push SDK com.alibaba.sdk.android.push.CloudPushService (not served by a
// registry; there is no push service to reach).
package com.alibaba.sdk.android.push;

/**
 * Keeps the account and phone number the app binds; nothing is pushed.
 */
public class CloudPushService {

    public String account;
    public String phoneNumber;

    /** callback: the app passes null. */
    public void bindAccount(String account, Object callback) {
        this.account = account;
    }

    /** callback: the app passes null. */
    public void bindPhoneNumber(String phoneNumber, Object callback) {
        this.phoneNumber = phoneNumber;
    }
}
