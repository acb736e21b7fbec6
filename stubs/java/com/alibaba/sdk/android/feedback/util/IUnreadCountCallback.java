// Stands in for Alibaba's feedback SDK callback com.alibaba.sdk.android.feedback.util.IUnreadCountCallback
// (the SDK is not served by a registry).
package com.alibaba.sdk.android.feedback.util;

public interface IUnreadCountCallback {

    void onSuccess(int count);

    void onError(int code, String msg);
}
