// Stands in for Alibaba's customer feedback SDK com.alibaba.sdk.android.feedback.impl.FeedbackAPI (not
// served by a registry; its feedback screen and service are not rebuilt).
package com.alibaba.sdk.android.feedback.impl;

import com.alibaba.sdk.android.feedback.util.IUnreadCountCallback;

/**
 * Feedback with no service behind it: opening the feedback screen is counted in {@link #opened}
 * and shows nothing; there are never unread replies.
 */
public class FeedbackAPI {

    /** How often the feedback screen was asked for. */
    public static int opened;

    public static void openFeedbackActivity() {
        opened++;
    }

    /** Answers 0 unread replies, off the main thread as the SDK does. */
    public static void getFeedbackUnreadCount(final IUnreadCountCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(0);
            }
        }).start();
    }
}
